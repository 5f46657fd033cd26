/*
 * A list of bones of one pose with a working rotation for each, so a modifier can turn them and
 * read the result before writing it to the bones. Positions are in model space, in blocks; authored
 * points are in model pixels (16 to a block).
 */
package mod.azure.azurelib.animation.pose;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AzBoneChain {
    private final AzBone[] bones;
    private final Vector3f[] rotations;
    // Scratch objects, so that the per-frame calls allocate nothing.
    private final Matrix4f matrix = new Matrix4f();
    private final Quaternionf parent = new Quaternionf();
    private final Quaternionf turn = new Quaternionf();
    private final Vector3f joint = new Vector3f();
    private final Vector3f from = new Vector3f();
    private final Vector3f to = new Vector3f();

    private AzBoneChain(AzBone[] bones) {
        this.bones = bones;
        this.rotations = new Vector3f[bones.length];
        for (var i = 0; i < bones.length; i++) {
            this.rotations[i] = new Vector3f(bones[i].rotation());
        }
    }

    /**
     * @return the chain of the named bones, in that order, or null when any name is not a bone of
     * the pose
     */
    public static AzBoneChain resolve(AzPoseContext<?> pose, String... names) {
        var bones = new AzBone[names.length];
        for (var i = 0; i < names.length; i++) {
            bones[i] = pose.bone(names[i]);
            if (bones[i] == null) {
                return null;
            }
        }
        return new AzBoneChain(bones);
    }

    public int size() {
        return this.bones.length;
    }

    /**
     * Sets each working rotation to its bone's current rotation.
     */
    public void reset() {
        for (var i = 0; i < this.bones.length; i++) {
            this.rotations[i].set(this.bones[i].rotation());
        }
    }

    /**
     * Writes the working rotations to the bones.
     */
    public void apply() {
        for (var i = 0; i < this.bones.length; i++) {
            this.bones[i].rotation().set(this.rotations[i]);
        }
    }

    /**
     * The model-space position of bone index's pivot.
     */
    public void joint(int index, Vector3f dest) {
        var pivot = this.bones[index].pivot();
        this.pointOnBone(index, pivot.x, pivot.y, pivot.z, dest);
    }

    /**
     * The authored point (x, y, z), in model pixels, carried by bone index's current transform.
     */
    public void pointOnBone(int index, float x, float y, float z, Vector3f dest) {
        this.transform(this.bones[index], this.matrix).transformPosition(dest.set(x, y, z).div(16.0f));
    }

    /**
     * Turns bone index about its joint so that the direction from the joint to from becomes the
     * direction to to, fully at weight 1 and in proportion below it.
     */
    public void aim(int index, Vector3f from, Vector3f to, float weight) {
        this.joint(index, this.joint);
        this.from.set(from).sub(this.joint);
        this.to.set(to).sub(this.joint);
        // A point on the joint gives no direction to turn toward.
        if (this.from.lengthSquared() < 1.0e-12f || this.to.lengthSquared() < 1.0e-12f) {
            return;
        }
        // The full turn, scaled by weight from the identity (parent serves as the identity here).
        this.parent.identity().slerp(this.turn.rotationTo(this.from, this.to), weight, this.turn);
        // The turn is in model space and the bone's rotation in its parent's frame, so it is
        // brought there through the parent's model rotation: parent^-1 * turn * parent * rotation.
        var rotation = this.rotations[index];
        this.transform(this.bones[index].parent(), this.matrix).getNormalizedRotation(this.parent);
        this.turn.mul(this.parent).premul(this.parent.conjugate()).rotateZYX(rotation.z, rotation.y, rotation.x);
        // Read back through a matrix, since JOML 1.10.5's Quaternionf.getEulerAnglesZYX is inexact.
        this.matrix.rotation(this.turn).getEulerAnglesZYX(rotation);
    }

    /**
     * Hands bone index's working rotation to the constraint, which may change it in place.
     */
    public void constrain(int index, AzBoneConstraint constraint) {
        constraint.apply(this.rotations[index]);
    }

    /**
     * The bone's model-space transform, with the working rotation for a bone of this chain and the
     * bone's own rotation for any other.
     */
    private Matrix4f transform(AzBone bone, Matrix4f dest) {
        if (bone == null) {
            return dest.identity();
        }
        var pivot = bone.pivot();
        return this.transform(bone.parent(), dest)
                .translate(pivot.x / 16.0f, pivot.y / 16.0f, pivot.z / 16.0f)
                .rotateZYX(this.rotation(bone))
                .translate(-pivot.x / 16.0f, -pivot.y / 16.0f, -pivot.z / 16.0f);
    }

    private Vector3f rotation(AzBone bone) {
        for (var i = 0; i < this.bones.length; i++) {
            if (this.bones[i] == bone) {
                return this.rotations[i];
            }
        }
        return bone.rotation();
    }
}
