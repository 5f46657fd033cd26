package mod.azure.azurelib.animation.pose.secondary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mod.azure.azurelib.animation.pose.AzBone;
import mod.azure.azurelib.animation.pose.AzBoneChain;
import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.animation.pose.AzPoseContext;

import net.minecraft.class_1297;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * Runs the modifier as the game does: a body with a level three-bone tail behind it, its authored
 * pose zeroed each frame before the context applies the modifier. The entity faces +Z (yaw 0), so
 * entity space is model space turned half a turn about Y and the tail points along -Z.
 */
final class AzSpringBoneTest {
    private static final String[] TAIL = {"tail1", "tail2", "tail3"};
    /**
     * Model-space rest position of the tip, in blocks.
     */
    private static final Vector3f REST_TIP = new Vector3f(0.0f, 0.5f, 1.0f);

    private final class_1297 entity = new class_1297();

    private static AzBone[] model() {
        var body = new AzBone("body", null, 0.0f, 8.0f, 0.0f);
        var tail1 = new AzBone("tail1", body, 0.0f, 8.0f, 4.0f);
        var tail2 = new AzBone("tail2", tail1, 0.0f, 8.0f, 8.0f);
        return new AzBone[] {body, tail1, tail2, new AzBone("tail3", tail2, 0.0f, 8.0f, 12.0f)};
    }

    private static AzSpringBone.Builder<class_1297> tail() {
        return AzSpringBone.<class_1297>chain(TAIL).tip(0.0f, 8.0f, 16.0f);
    }

    private static <T> void frames(AzPoseContext<T> pose, AzSpringBone<T> spring, int count) {
        for (var i = 0; i < count; i++) {
            frame(pose, spring, false);
        }
    }

    /**
     * The animator's part, the rest pose, then the modifier.
     */
    private static <T> void frame(AzPoseContext<T> pose, AzSpringBone<T> spring, boolean discontinuous) {
        for (var name : TAIL) {
            pose.bone(name).rotation().zero();
        }
        pose.apply(List.of(spring), 1.0f, 1.0f, discontinuous);
    }

    private void walk(AzPoseContext<class_1297> pose, AzSpringBone<class_1297> spring, int ticks) {
        for (var i = 0; i < ticks; i++) {
            this.entity.tick(this.entity.method_30950(1.0f).field_1352 + 0.3, 0.0, 0.0, 0.0f);
            frame(pose, spring, false);
        }
    }

    /**
     * Model-space positions of the posed tail's second and third joints and of its tip.
     */
    private static Vector3f[] points(AzPoseContext<?> pose) {
        var chain = AzBoneChain.resolve(pose, TAIL);
        chain.reset();
        var points = new Vector3f[] {new Vector3f(), new Vector3f(), new Vector3f()};
        chain.joint(1, points[0]);
        chain.joint(2, points[1]);
        chain.pointOnBone(2, 0.0f, 8.0f, 16.0f, points[2]);
        return points;
    }

    private static float[] rotations(AzPoseContext<?> pose) {
        var rotations = new float[9];
        for (var i = 0; i < TAIL.length; i++) {
            var rotation = pose.bone(TAIL[i]).rotation();
            rotations[i * 3] = rotation.x;
            rotations[i * 3 + 1] = rotation.y;
            rotations[i * 3 + 2] = rotation.z;
        }
        return rotations;
    }

    private static void assertAtRest(AzPoseContext<?> pose) {
        assertArrayEquals(new float[9], rotations(pose), 1.0e-5f);
    }

    @Test
    void chainNeedsABoneAndClampsItsSettings() {
        assertThrows(IllegalArgumentException.class, AzSpringBone::chain);
        // Inertia below 0 is clamped to 0, so the tail moves rigidly with the walking entity.
        var pose = new AzPoseContext<>(this.entity, model());
        this.walk(pose, tail().inertia(-1.0f).build(), 5);
        assertAtRest(pose);
    }

    @Test
    void walkingTailTrailsThenSettles() {
        var pose = new AzPoseContext<>(this.entity, model());
        var spring = tail().build();
        this.walk(pose, spring, 10);
        var tip = points(pose)[2];
        AzEntityModelSpace.DEFAULT.modelToEntity(this.entity, 1.0f, tip);
        assertTrue(tip.x < -0.05f, "tip x " + tip.x);

        this.entity.tick(this.entity.method_30950(1.0f).field_1352, 0.0, 0.0, 0.0f);
        frames(pose, spring, 150);
        assertTrue(points(pose)[2].distance(REST_TIP) < 1.0e-3f);
    }

    @Test
    void gravityDroopsALevelTail() {
        var pose = new AzPoseContext<>(this.entity, model());
        frames(pose, tail().gravity(0.05f).build(), 40);
        assertTrue(points(pose)[2].y < REST_TIP.y - 0.1f);
    }

    @Test
    void firstDiscontinuousAndTeleportedFramesSnapToRest() {
        var pose = new AzPoseContext<>(this.entity, model());
        var spring = tail().build();
        this.entity.tick(0.3, 0.0, 0.0, 0.0f);
        frames(pose, spring, 1);
        assertAtRest(pose);

        this.walk(pose, spring, 5);
        assertTrue(Math.abs(rotations(pose)[1]) > 0.01f);
        frame(pose, spring, true);
        assertAtRest(pose);

        this.walk(pose, spring, 5);
        this.entity.tick(10.0, 0.0, 0.0, 0.0f);
        frames(pose, spring, 1);
        assertAtRest(pose);
    }

    @Test
    void collidersKeepTheDroopingTailOut() {
        // Both cores pass through (0, 4, 12) in pixels, under the tail where it would droop; the
        // capsule's start lies off to the side, so only its full core reaches the tail.
        var sphere = new AzSpringCollider("body", AzSpringCollider.Shape.SPHERE, 0.0f, 4.0f, 12.0f, 0.0f, 0.0f, 0.0f, 3.0f);
        var capsule = new AzSpringCollider("body", AzSpringCollider.Shape.CAPSULE, -8.0f, 4.0f, 12.0f, 8.0f, 4.0f, 12.0f, 3.0f);
        for (var collider : List.of(sphere, capsule)) {
            var pose = new AzPoseContext<>(this.entity, model());
            frames(pose, tail().gravity(0.05f).radius(1.0f).collider(collider).build(), 40);
            for (var point : points(pose)) {
                // The tail lies in the plane x = 0, where both cores are nearest at (0, 4, 12).
                assertTrue(point.distance(0.0f, 0.25f, 0.75f) > 0.25f - 0.01f, collider.shape() + " " + point);
            }
        }
    }

    @Test
    void colliderOnAMissingBoneIsSkippedAndGroundHoldsThePoints() {
        var missing = new AzSpringCollider("wing", AzSpringCollider.Shape.SPHERE, 0.0f, 4.0f, 12.0f, 0.0f, 0.0f, 0.0f, 3.0f);
        var skipped = new AzPoseContext<>(this.entity, model());
        frames(skipped, tail().gravity(0.05f).radius(1.0f).collider(missing).build(), 40);
        var free = new AzPoseContext<>(this.entity, model());
        frames(free, tail().gravity(0.05f).radius(1.0f).build(), 40);
        // Any collider, even a skipped one, makes the solver run three passes, so the two agree
        // only to a tolerance.
        assertArrayEquals(rotations(free), rotations(skipped), 1.0e-4f);

        // Hanging straight down, the tip would reach 4 pixels below the feet.
        var grounded = new AzPoseContext<>(this.entity, model());
        frames(grounded, tail().gravity(0.2f).radius(2.0f).ground(true).build(), 40);
        for (var point : points(grounded)) {
            assertTrue(point.y > 0.125f - 0.01f, point.toString());
        }
    }

    @Test
    void constraintRunsOnEachAimedBone() {
        var calls = new int[1];
        var pose = new AzPoseContext<>(this.entity, model());
        var spring = tail().constraint(rotation -> {
            calls[0]++;
            rotation.set(0.1f, 0.0f, 0.0f);
        }).build();
        this.walk(pose, spring, 1);
        assertEquals(3, calls[0]);
        assertArrayEquals(new float[] {0.1f, 0.0f, 0.0f, 0.1f, 0.0f, 0.0f, 0.1f, 0.0f, 0.0f}, rotations(pose));
    }

    @Test
    void chainNamingAMissingBoneLeavesThePoseUntouched() {
        var pose = new AzPoseContext<>(this.entity, model());
        var spring = AzSpringBone.<class_1297>chain("tail1", "fin").gravity(0.05f).build();
        pose.bone("tail1").rotation().set(0.3f, 0.0f, 0.0f);
        for (var i = 0; i < 3; i++) {
            this.entity.tick(i * 0.3, 0.0, 0.0, 0.0f);
            pose.apply(List.of(spring), 1.0f, 1.0f, false);
            assertEquals(new Vector3f(0.3f, 0.0f, 0.0f), pose.bone("tail1").rotation());
        }
    }

    @Test
    void eachContextKeepsItsOwnStateAndNonEntitiesStayInModelSpace() {
        var spring = tail().build();
        var walking = new AzPoseContext<>(this.entity, model());
        var standing = new AzPoseContext<>(new class_1297(), model());
        for (var i = 0; i < 5; i++) {
            this.walk(walking, spring, 1);
            frames(standing, spring, 1);
        }
        assertTrue(Math.abs(rotations(walking)[1]) > 0.01f);
        assertAtRest(standing);

        // A space that fails when used shows that a non-entity's points are never converted.
        var space = new AzEntityModelSpace() {
            @Override
            public void modelToEntity(class_1297 entity, float partialTick, Vector3f point) {
                throw new AssertionError();
            }

            @Override
            public void entityToModel(class_1297 entity, float partialTick, Vector3f point) {
                throw new AssertionError();
            }
        };
        var item = new AzPoseContext<Object>("an item", model());
        frames(item, AzSpringBone.<Object>chain(TAIL).tip(0.0f, 8.0f, 16.0f).gravity(0.05f).space(space).build(), 40);
        assertTrue(points(item)[2].y < REST_TIP.y - 0.1f);
    }
}
