package mod.azure.azurelib.animation.pose;

import org.joml.Vector3f;

/**
 * Limits a bone's rotation after a pose modifier has turned it; implemented by the library's
 * caller.
 */
@FunctionalInterface
public interface AzBoneConstraint {
    /**
     * @param rotation the bone's working rotation in radians, changed in place
     */
    void apply(Vector3f rotation);
}
