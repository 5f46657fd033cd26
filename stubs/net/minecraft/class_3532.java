/*
 * Stand-in for the game's class_3532, its math helper, holding only the members that this project
 * calls. The game supplies the real class at run time.
 */
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    /**
     * Clamps value to [min, max].
     */
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }
}
