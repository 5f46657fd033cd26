/*
 * The pose of one animatable for the current frame: its bones by name, the frame's timing, and one
 * state object per modifier. Each frame the caller sets the authored bone rotations, then calls
 * apply, which records the frame's values and runs the modifiers on this context in order.
 */
package mod.azure.azurelib.animation.pose;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class AzPoseContext<T> {
    private final T animatable;
    private final Map<String, AzBone> bones = new HashMap<>();
    /**
     * Keyed by modifier, so one modifier instance keeps a separate state in each context.
     */
    private final Map<AzPoseModifier<T>, Object> states = new HashMap<>();
    /**
     * The modifier being run, whose state state() returns.
     */
    private AzPoseModifier<T> modifier;
    private float partialTick;
    private float deltaTicks;
    private boolean discontinuous;

    public AzPoseContext(T animatable, AzBone... bones) {
        this.animatable = animatable;
        for (var bone : bones) {
            this.bones.put(bone.name(), bone);
        }
    }

    /**
     * Runs one frame.
     *
     * @param deltaTicks    ticks since the previous frame
     * @param discontinuous true when this pose does not follow on from the previous frame's, such
     *                      as after an animation jump
     */
    public void apply(List<AzPoseModifier<T>> modifiers, float partialTick, float deltaTicks, boolean discontinuous) {
        this.partialTick = partialTick;
        this.deltaTicks = deltaTicks;
        this.discontinuous = discontinuous;
        for (var modifier : modifiers) {
            this.modifier = modifier;
            modifier.apply(this);
        }
        this.modifier = null;
    }

    public T animatable() {
        return this.animatable;
    }

    public float partialTick() {
        return this.partialTick;
    }

    public float deltaTicks() {
        return this.deltaTicks;
    }

    public boolean isDiscontinuous() {
        return this.discontinuous;
    }

    /**
     * @return the bone of that name, or null when the model has none
     */
    public AzBone bone(String name) {
        return this.bones.get(name);
    }

    /**
     * The state of the modifier being run, made by the factory on its first use in this context.
     */
    @SuppressWarnings("unchecked")
    public <S> S state(Supplier<S> factory) {
        return (S) this.states.computeIfAbsent(this.modifier, key -> factory.get());
    }
}
