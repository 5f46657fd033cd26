package mod.azure.azurelib.animation.pose.secondary;

/**
 * A shape that a spring chain's points are kept out of, carried by one bone. The start and end
 * points and the radius are in model pixels; a sphere uses the start point alone.
 */
public record AzSpringCollider(String bone, Shape shape, float startX, float startY, float startZ,
                               float endX, float endY, float endZ, float radius) {
    public enum Shape {
        SPHERE,
        CAPSULE
    }
}
