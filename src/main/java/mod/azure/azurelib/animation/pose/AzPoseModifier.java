package mod.azure.azurelib.animation.pose;

/**
 * Changes the pose of one animatable after its animation has been applied, once each frame.
 */
public interface AzPoseModifier<T> {
    void apply(AzPoseContext<T> pose);
}
