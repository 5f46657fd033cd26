/*
 * One bone of a posed model. Its transform in model space is its parent's transform, then a turn by
 * its rotation about its pivot: parent * T(pivot / 16) * Rz * Ry * Rx * T(-pivot / 16).
 */
package mod.azure.azurelib.animation.pose;

import org.joml.Vector3f;

public final class AzBone {
    private final String name;
    /**
     * Null for a root bone.
     */
    private final AzBone parent;
    /**
     * In model pixels, absolute as authored, not relative to the parent.
     */
    private final Vector3f pivot;
    /**
     * Euler angles in radians, applied Z, then Y, then X; set by the animator, then by pose
     * modifiers.
     */
    private final Vector3f rotation = new Vector3f();

    public AzBone(String name, AzBone parent, float pivotX, float pivotY, float pivotZ) {
        this.name = name;
        this.parent = parent;
        this.pivot = new Vector3f(pivotX, pivotY, pivotZ);
    }

    public String name() {
        return this.name;
    }

    public AzBone parent() {
        return this.parent;
    }

    public Vector3f pivot() {
        return this.pivot;
    }

    public Vector3f rotation() {
        return this.rotation;
    }
}
