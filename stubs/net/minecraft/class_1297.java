/*
 * Stand-in for the game's class_1297, an entity, holding only its position and yaw for the previous
 * and the current tick, and the members that this project calls. The game supplies the real class
 * at run time and moves it itself; here a caller moves it with tick.
 */
package net.minecraft;

public final class class_1297 {
    private double previousX;
    private double previousY;
    private double previousZ;
    private float previousYaw;
    private double x;
    private double y;
    private double z;
    private float yaw;

    /**
     * Ends a tick: the current position and yaw become the previous ones, and the given ones the
     * current.
     */
    public void tick(double x, double y, double z, float yaw) {
        this.previousX = this.x;
        this.previousY = this.y;
        this.previousZ = this.z;
        this.previousYaw = this.yaw;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }

    /**
     * The position, interpolated between the previous and the current tick.
     */
    public class_243 method_30950(float partialTick) {
        return new class_243(this.previousX + (this.x - this.previousX) * partialTick,
                this.previousY + (this.y - this.previousY) * partialTick,
                this.previousZ + (this.z - this.previousZ) * partialTick);
    }

    /**
     * The yaw in degrees, interpolated between the previous and the current tick.
     */
    public float method_5705(float partialTick) {
        return this.previousYaw + (this.yaw - this.previousYaw) * partialTick;
    }
}
