package mod.azure.azurelib.animation.pose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * The rules that the spring chain rests on: bone transforms, aiming, entity space and per-context
 * modifier state.
 */
final class AzPoseTest {
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /**
     * An arm turned a quarter turn about Y, and a hand one block along its +Z.
     */
    private final AzBone arm = new AzBone("arm", null, 0.0f, 0.0f, 0.0f);
    private final AzBone hand = new AzBone("hand", this.arm, 0.0f, 0.0f, 16.0f);
    private final AzPoseContext<Object> pose = new AzPoseContext<>("rig", this.arm, this.hand);

    private static void assertNear(float x, float y, float z, Vector3f actual) {
        assertTrue(actual.distance(x, y, z) < 1.0e-5f, actual.toString());
    }

    @Test
    void jointsAndPointsFollowTheParentRotation() {
        this.arm.rotation().y = HALF_PI;
        this.hand.rotation().x = -HALF_PI;
        var chain = AzBoneChain.resolve(this.pose, "hand");
        var point = new Vector3f();
        // The hand's own turn moves its points but not its joint.
        chain.joint(0, point);
        assertNear(1.0f, 0.0f, 0.0f, point);
        chain.pointOnBone(0, 0.0f, 0.0f, 32.0f, point);
        assertNear(1.0f, 1.0f, 0.0f, point);
        assertNull(AzBoneChain.resolve(this.pose, "hand", "finger"));
    }

    @Test
    void aimTurnsTheBoneInItsParentsFrame() {
        this.arm.rotation().y = HALF_PI;
        this.hand.rotation().x = -HALF_PI;
        var chain = AzBoneChain.resolve(this.pose, "hand");
        var from = new Vector3f();
        var point = new Vector3f();
        // From the joint at (1, 0, 0), the point turns from +Y to (0.6, 0, 0.8).
        chain.pointOnBone(0, 0.0f, 0.0f, 32.0f, from);
        chain.aim(0, from, new Vector3f(1.6f, 0.0f, 0.8f), 1.0f);
        chain.pointOnBone(0, 0.0f, 0.0f, 32.0f, point);
        assertNear(1.6f, 0.0f, 0.8f, point);

        // Half the weight turns half the angle; apply writes the turn to the bone.
        chain.reset();
        chain.aim(0, from, new Vector3f(1.6f, 0.0f, 0.8f), 0.5f);
        chain.apply();
        chain.reset();
        chain.pointOnBone(0, 0.0f, 0.0f, 32.0f, point);
        var half = (float) Math.sqrt(0.5);
        assertNear(1.0f + 0.6f * half, half, 0.8f * half, point);
    }

    @Test
    void defaultSpaceTurnsByTheEntityYawAndBack() {
        var entity = new class_1297();
        entity.tick(5.0, 0.0, 0.0, -90.0f);
        entity.tick(5.0, 0.0, 0.0, -90.0f);
        // Facing +X, the model's back (+Z) points along -X; the position does not matter.
        var point = new Vector3f(0.0f, 0.5f, 1.0f);
        AzEntityModelSpace.DEFAULT.modelToEntity(entity, 0.5f, point);
        assertNear(-1.0f, 0.5f, 0.0f, point);
        AzEntityModelSpace.DEFAULT.entityToModel(entity, 0.5f, point);
        assertNear(0.0f, 0.5f, 1.0f, point);
    }

    @Test
    void eachModifierKeepsOneStatePerContext() {
        var seen = new ArrayList<Integer>();
        AzPoseModifier<Object> counter = context -> seen.add(++context.state(() -> new int[1])[0]);
        AzPoseModifier<Object> other = context -> context.state(() -> new int[1])[0] += 10;
        this.pose.apply(List.of(counter, other), 0.0f, 1.0f, false);
        this.pose.apply(List.of(counter, other), 0.0f, 1.0f, false);
        new AzPoseContext<Object>("second rig").apply(List.of(counter), 0.0f, 1.0f, false);
        assertEquals(List.of(1, 2, 1), seen);
    }
}
