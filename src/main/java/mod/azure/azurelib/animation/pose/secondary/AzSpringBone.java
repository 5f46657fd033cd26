/*
 * Runs a damped spring simulation over a chain of bones on each pose pass and writes the result
 * back as bone rotations. On first use, apply resolves the bone chain and any collider chains once
 * and caches them, along with particle positions, velocities and the last tracked world position,
 * in a State obtained from the pose context. Each call runs in order: sample rest targets and
 * collider geometry, step the physics or snap to rest, then aim each bone at its simulated child
 * point and run the constraints. The Builder gathers and clamps the tuning values, and the built
 * modifier keeps them unchanged.
 */
package mod.azure.azurelib.animation.pose.secondary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import mod.azure.azurelib.animation.pose.AzBoneChain;
import mod.azure.azurelib.animation.pose.AzBoneConstraint;
import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.animation.pose.AzPoseContext;
import mod.azure.azurelib.animation.pose.AzPoseModifier;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3532;

import org.joml.Vector3f;

/**
 * Secondary motion for a chain of bones.
 *
 * <p>The chain's points are simulated as damped springs in entity space and
 * written back as bone rotations. The rig's travel through the world, scaled
 * by inertia, is subtracted from the simulated points, so the chain trails
 * behind a moving entity.
 *
 * <p>A discontinuous pose ({@link AzPoseContext#isDiscontinuous()}), a
 * teleport or a non-finite result snaps the chain back to its rest pose with
 * zero velocity.
 */
public final class AzSpringBone<T> implements AzPoseModifier<T> {
    /**
     * Bone names passed to AzBoneChain.resolve on the first apply.
     */
    private final String[] bones;
    /**
     * When true, one extra point past the last joint is simulated, built from tipX, tipY and tipZ.
     */
    private final boolean hasTip;
    private final float tipX;
    private final float tipY;
    private final float tipZ;
    /**
     * Clamped to [0,1] by the builder; scales the pull toward the rest offset per tick.
     */
    private final float stiffness;
    /**
     * Clamped to [0,1]; turned into the per-substep velocity factor 1 - damping * dt.
     */
    private final float damping;
    /**
     * Subtracted from the Y velocity only.
     */
    private final float gravity;
    /**
     * Clamped to [0,1]; scales the smoothed world delta before it shifts the particles.
     */
    private final float inertia;
    private final AzEntityModelSpace space;
    private final List<AzBoneConstraint> constraints;
    private final AzSpringCollider[] colliders;
    /**
     * Measured in model pixels; converted to entity units each frame in updateColliders.
     */
    private final float radius;
    private final boolean ground;
    /**
     * Compared squared against the world delta of one frame; at 0, any movement at all forces a
     * snap.
     */
    private final float teleportDistance;
    private final float motionSmoothing;

    private AzSpringBone(Builder<T> builder) {
        this.bones = builder.bones;
        this.hasTip = builder.hasTip;
        this.tipX = builder.tipX;
        this.tipY = builder.tipY;
        this.tipZ = builder.tipZ;
        this.stiffness = builder.stiffness;
        this.damping = builder.damping;
        this.gravity = builder.gravity;
        this.inertia = builder.inertia;
        this.space = builder.space;
        // List.copyOf gives an unmodifiable snapshot, so later builder calls cannot change this
        // modifier.
        this.constraints = List.copyOf(builder.constraints);
        this.colliders = builder.colliders.toArray(new AzSpringCollider[0]);
        this.radius = builder.radius;
        this.ground = builder.ground;
        this.teleportDistance = builder.teleportDistance;
        this.motionSmoothing = builder.motionSmoothing;
    }

    public static <T> Builder<T> chain(String... bones) {
        return new Builder<>(bones);
    }

    @Override
    public void apply(AzPoseContext<T> pose) {
        // All mutable data lives in this State and not in fields, so one modifier instance can
        // serve several pose contexts.
        var state = pose.state(State::new);
        if (state.chain == null) {
            // A failed resolve is never retried; later calls return at once and leave the pose
            // untouched.
            if (state.failed) {
                return;
            }
            state.chain = AzBoneChain.resolve(pose, this.bones);
            if (state.chain == null) {
                state.failed = true;
                return;
            }
            // Each array holds x,y,z per point; for example, three bones plus a tip give four
            // points and 12 floats.
            state.allocate(this.pointCount(state.chain));
            state.colliderChains = new AzBoneChain[this.colliders.length];
            // Seven floats per collider: start xyz, end xyz, then radius, where -1 marks a
            // collider to skip.
            state.colliders = new float[this.colliders.length * 7];
            for (var index = 0; index < this.colliders.length; index++) {
                // An unresolved collider bone stays null here and gets the -1 radius marker in
                // updateColliders.
                state.colliderChains[index] = AzBoneChain.resolve(pose, this.colliders[index].bone());
            }
        }
        var chain = state.chain;
        var scratch = state.scratch;
        var scratch2 = state.scratch2;

        // -- 1. Sample the authored rest pose ----------------------------
        chain.reset();
        var count = this.pointCount(chain);
        // With no class_1297 animatable, points stay in model space and the world position below
        // stays zero, so no inertia is ever injected.
        var entity = pose.animatable() instanceof class_1297 e ? e : null;
        var partial = pose.partialTick();
        for (var i = 0; i < count; i++) {
            this.chainPoint(chain, i, scratch);
            if (entity != null) {
                this.space.modelToEntity(entity, partial, scratch);
            }
            // Targets are in the same space as the simulated positions, so they can be compared
            // directly.
            state.target[i * 3] = scratch.x;
            state.target[i * 3 + 1] = scratch.y;
            state.target[i * 3 + 2] = scratch.z;
        }

        // -- 2. Where is the entity in world space? ----------------------
        var entityX = 0.0;
        var entityY = 0.0;
        var entityZ = 0.0;
        if (entity != null) {
            class_243 position = entity.method_30950(partial);
            entityX = position.field_1352;
            entityY = position.field_1351;
            entityZ = position.field_1350;
        }
        // Collider data must be current before collide runs, whether the frame simulates or snaps.
        this.updateColliders(state, entity, partial);

        // -- 3. Physics ---------------------------------------------------
        var snap = pose.isDiscontinuous() || !state.initialized;
        var deltaX = 0.0f;
        var deltaY = 0.0f;
        var deltaZ = 0.0f;
        if (!snap) {
            var worldDx = entityX - state.lastX;
            var worldDy = entityY - state.lastY;
            var worldDz = entityZ - state.lastZ;
            // Squared compare avoids a square root; with the default of 2 blocks the limit is 4
            // squared blocks.
            if (worldDx * worldDx + worldDy * worldDy + worldDz * worldDz > (double) this.teleportDistance * this.teleportDistance) {
                snap = true;
            } else {
                // Follow only part of the world motion, smoothed over
                // motionSmoothing ticks; the rest carries into later frames.
                var deltaTicks = (double) pose.deltaTicks();
                // Example: deltaTicks 1 and motionSmoothing 1 give blend 1 - e^-1 ≈ 0.632, so a
                // 1-block move advances lastX by 0.632 and the remaining 0.368 reappears in the
                // next frame's worldDx.
                var blend = this.motionSmoothing <= 0.0f ? 1.0 : 1.0 - Math.exp(-deltaTicks / this.motionSmoothing);
                var blendX = worldDx * blend;
                var blendY = worldDy * blend;
                var blendZ = worldDz * blend;
                state.lastX += blendX;
                state.lastY += blendY;
                state.lastZ += blendZ;
                // With inertia 0 these deltas are zero and the chain moves rigidly with the
                // entity.
                deltaX = (float) blendX * this.inertia;
                deltaY = (float) blendY * this.inertia;
                deltaZ = (float) blendZ * this.inertia;
            }
        }
        if (!snap) {
            // Shift the simulated points against the rig's travel so they lag
            // behind it.
            for (var i = 1; i < count; i++) {
                state.position[i * 3] -= deltaX;
                state.position[i * 3 + 1] -= deltaY;
                state.position[i * 3 + 2] -= deltaZ;
            }
            this.simulate(state, count, pose.deltaTicks());

            // Numeric runaway: heal by snapping rather than propagate NaN.
            if (!isFinite(state.position, count) || !isFinite(state.velocity, count)) {
                snap = true;
            }
        }
        if (snap) {
            // Snapping copies the rest pose, clears all velocity and still runs collide, so even a
            // reset pose respects colliders and the ground.
            System.arraycopy(state.target, 0, state.position, 0, count * 3);
            Arrays.fill(state.velocity, 0.0f);
            this.collide(state, count);
            state.initialized = true;
            // Resetting the tracked position here means the next frame measures motion from this
            // pose rather than from before the jump.
            state.lastX = entityX;
            state.lastY = entityY;
            state.lastZ = entityZ;
        }

        // -- 4. Write particles back to rotations -------------------------
        for (var i = 0; i < count - 1; i++) {
            this.chainPoint(chain, i + 1, scratch);
            // The simulated point is converted back to model space so it matches the authored
            // point in scratch.
            scratch2.set(state.position[(i + 1) * 3], state.position[(i + 1) * 3 + 1], state.position[(i + 1) * 3 + 2]);
            if (entity != null) {
                this.space.entityToModel(entity, partial, scratch2);
            }
            chain.aim(i, scratch, scratch2, 1.0f);
            for (var constraint = 0; constraint < this.constraints.size(); constraint++) {
                // Constraints run right after each bone is aimed, in the order they were added,
                // before the next bone is processed.
                chain.constrain(i, this.constraints.get(constraint));
            }
        }
        // Applied once, after every bone has been aimed and constrained.
        chain.apply();
    }

    private int pointCount(AzBoneChain chain) {
        // For example, three resolved bones plus a tip give four points.
        return chain.size() + (this.hasTip ? 1 : 0);
    }

    /**
     * Points past the last joint are the tip, placed in the last bone's
     * model-space frame.
     */
    private void chainPoint(AzBoneChain chain, int index, Vector3f dest) {
        if (index < chain.size()) {
            chain.joint(index, dest);
        } else {
            // Any index at or past chain.size() maps to the tip; only index == size occurs, since
            // the point count adds at most one.
            chain.pointOnBone(chain.size() - 1, this.tipX, this.tipY, this.tipZ, dest);
        }
    }

    /**
     * Pins the root to its target, then runs sub-steps: integrate toward each point's rest offset
     * from its parent, restore segment lengths with collisions, and finally turn the corrected
     * displacement back into velocity.
     */
    private void simulate(State state, int count, float deltaTicks) {
        var position = state.position;
        var velocity = state.velocity;
        var target = state.target;
        position[0] = target[0];
        position[1] = target[1];
        position[2] = target[2];

        // Sub-steps of at most one tick keep large deltas stable.
        var remaining = deltaTicks;
        // Example: deltaTicks 2.5 runs steps of 1, 1 and 0.5; a leftover at or below 1e-4 is
        // dropped.
        while (remaining > 1.0e-4f) {
            var dt = Math.min(remaining, 1.0f);
            // Damping ≤ 1 and dt ≤ 1 keep this in [0,1]; for example, damping 0.25 with dt 1 gives
            // 0.75.
            var keep = Math.max(0.0f, 1.0f - this.damping * dt);

            // -- Integrate ------------------------------------------------
            for (var i = 1; i < count; i++) {
                var o = i * 3;
                var p = o - 3;
                // Kept so the velocity can be recovered after the length and collision passes move
                // the point.
                state.previous[o] = position[o];
                state.previous[o + 1] = position[o + 1];
                state.previous[o + 2] = position[o + 2];

                // Rest position relative to the parent's current position.
                var restX = target[o] - target[p] + position[p];
                var restY = target[o + 1] - target[p + 1] + position[p + 1];
                var restZ = target[o + 2] - target[p + 2] + position[p + 2];

                // Example: stiffness 0.2, an offset of 0.5 and dt 1 add 0.1, then keep 0.75 leaves
                // 0.075.
                velocity[o] = (velocity[o] + (restX - position[o]) * this.stiffness * dt) * keep;
                velocity[o + 1] = (velocity[o + 1] + (restY - position[o + 1]) * this.stiffness * dt - this.gravity * dt) * keep;
                velocity[o + 2] = (velocity[o + 2] + (restZ - position[o + 2]) * this.stiffness * dt) * keep;
                position[o] += velocity[o] * dt;
                position[o + 1] += velocity[o + 1] * dt;
                position[o + 2] += velocity[o + 2] * dt;
            }

            // -- Restore rest lengths, then collide; repeated when colliders
            // or the ground are active --
            var iterations = this.colliders.length > 0 || this.ground ? 3 : 1;
            for (var pass = 0; pass < iterations; pass++) {
                for (var i = 1; i < count; i++) {
                    var o = i * 3;
                    var p = o - 3;
                    var dx = target[o] - target[p];
                    var dy = target[o + 1] - target[p + 1];
                    var dz = target[o + 2] - target[p + 2];
                    // Rest length comes from the current targets, so it follows any change in the
                    // authored pose.
                    var rest = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx = position[o] - position[p];
                    dy = position[o + 1] - position[p + 1];
                    dz = position[o + 2] - position[p + 2];
                    var length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // A near-zero segment has no usable direction, so its length is left
                    // unrestored.
                    if (length <= 1.0e-6f) {
                        continue;
                    }
                    // Example: rest 1 with current length 1.25 gives 0.8, pulling the child back
                    // along the same direction.
                    var correction = rest / length;
                    position[o] = position[p] + dx * correction;
                    position[o + 1] = position[p + 1] + dy * correction;
                    position[o + 2] = position[p + 2] + dz * correction;
                }
                // Collisions may stretch segments again; the next pass restores them.
                this.collide(state, count);
            }

            // -- Recover velocity from the (corrected) displacement -------
            for (var i = 1; i < count; i++) {
                var o = i * 3;
                // The corrected displacement becomes the new velocity, so length and collision
                // corrections carry into motion; dt is always above 1e-4 here.
                velocity[o] = (position[o] - state.previous[o]) / dt;
                velocity[o + 1] = (position[o + 1] - state.previous[o + 1]) / dt;
                velocity[o + 2] = (position[o + 2] - state.previous[o + 2]) / dt;
            }
            remaining -= dt;
        }
    }

    private void updateColliders(State state, class_1297 entity, float partial) {
        var scratch = state.scratch;
        var scratch2 = state.scratch2;
        // One pixel along X; with no entity its length stays 0.0625.
        scratch.set(0.0625f, 0.0f, 0.0f);
        if (entity != null) {
            this.space.modelToEntity(entity, partial, scratch);
        }
        // Length of one model pixel in entity space, used to scale the radii.
        var pixel = scratch.length();
        // Example: radius 2 pixels with a pixel length of 0.0625 gives 0.125.
        state.particleRadius = this.radius * pixel;
        var data = state.colliders;
        for (var index = 0; index < this.colliders.length; index++) {
            var collider = this.colliders[index];
            var chain = state.colliderChains[index];
            var o = index * 7;
            if (chain == null) {
                // Collide skips any collider whose radius slot is negative.
                data[o + 6] = -1.0f;
                continue;
            }
            chain.reset();
            // Both ends are placed in the frame of the collider chain's first bone, after reset.
            chain.pointOnBone(0, collider.startX(), collider.startY(), collider.startZ(), scratch);
            chain.pointOnBone(0, collider.endX(), collider.endY(), collider.endZ(), scratch2);
            if (entity != null) {
                this.space.modelToEntity(entity, partial, scratch);
                this.space.modelToEntity(entity, partial, scratch2);
            }
            data[o] = scratch.x;
            data[o + 1] = scratch.y;
            data[o + 2] = scratch.z;
            data[o + 3] = scratch2.x;
            data[o + 4] = scratch2.y;
            data[o + 5] = scratch2.z;
            // Collider radius is scaled by the same pixel length as the particles.
            data[o + 6] = collider.radius() * pixel;
        }
    }

    /**
     * Pushes each non-root point out of every active collider, moving only the child end of a
     * segment, then applies the ground clamp.
     */
    private void collide(State state, int count) {
        var position = state.position;
        var data = state.colliders;
        var particleRadius = state.particleRadius;
        for (var i = 1; i < count; i++) {
            var o = i * 3;
            var p = o - 3;
            for (var index = 0; index < this.colliders.length; index++) {
                var c = index * 7;
                var colliderRadius = data[c + 6];
                if (colliderRadius < 0.0f) {
                    continue;
                }
                // Any shape other than CAPSULE uses the start point for both ends, which turns the
                // core into a single point.
                var capsule = this.colliders[index].shape() == AzSpringCollider.Shape.CAPSULE;
                var ax = data[c];
                var ay = data[c + 1];
                var az = data[c + 2];
                var bx = capsule ? data[c + 3] : ax;
                var by = capsule ? data[c + 4] : ay;
                var bz = capsule ? data[c + 5] : az;

                // Closest points between the chain segment and the collider core.
                closestSegmentParams(state, position[p], position[p + 1], position[p + 2],
                        position[o], position[o + 1], position[o + 2], ax, ay, az, bx, by, bz);
                // chainU is the position along the parent-to-child segment and colliderV the
                // position along the core.
                var chainU = state.segmentS;
                var colliderV = state.segmentT;
                var chainX = position[p] + (position[o] - position[p]) * chainU;
                var chainY = position[p + 1] + (position[o + 1] - position[p + 1]) * chainU;
                var chainZ = position[p + 2] + (position[o + 2] - position[p + 2]) * chainU;
                var coreX = ax + (bx - ax) * colliderV;
                var coreY = ay + (by - ay) * colliderV;
                var coreZ = az + (bz - az) * colliderV;

                var reach = colliderRadius + particleRadius;
                var dx = chainX - coreX;
                var dy = chainY - coreY;
                var dz = chainZ - coreZ;
                var distSq = dx * dx + dy * dy + dz * dz;
                // No contact when the two closest points are at least the combined radii apart.
                if (distSq >= reach * reach) {
                    continue;
                }
                var dist = (float) Math.sqrt(distSq);
                float nx;
                float ny;
                float nz;
                // When the points coincide there is no direction, so the push goes straight up in
                // +Y.
                if (dist < 1.0e-6f) {
                    nx = 0.0f;
                    ny = 1.0f;
                    nz = 0.0f;
                } else {
                    nx = dx / dist;
                    ny = dy / dist;
                    nz = dz / dist;
                }
                // Only the child point moves, so the push grows the nearer the
                // contact lies to the parent.
                var lift = (reach - dist) / Math.max(chainU, 0.25f);
                position[o] += nx * lift;
                position[o + 1] += ny * lift;
                position[o + 2] += nz * lift;
            }
            // Checked for every non-root point even without colliders; Y in simulation space is
            // held at or above the particle radius.
            if (this.ground && position[o + 1] < particleRadius) {
                position[o + 1] = particleRadius;
            }
        }
    }

    /**
     * Closest parameters between segments P0P1 and Q0Q1, both [0,1]-clamped.
     * Results land in the state's segment fields to stay allocation-free.
     */
    private static void closestSegmentParams(State state,
                                             float p0x, float p0y, float p0z, float p1x, float p1y, float p1z,
                                             float q0x, float q0y, float q0z, float q1x, float q1y, float q1z) {
        // d1 and d2 are the segment directions, and r runs from Q0 to P0; aa and ee are their
        // squared lengths.
        var d1x = p1x - p0x;
        var d1y = p1y - p0y;
        var d1z = p1z - p0z;
        var d2x = q1x - q0x;
        var d2y = q1y - q0y;
        var d2z = q1z - q0z;
        var rx = p0x - q0x;
        var ry = p0y - q0y;
        var rz = p0z - q0z;
        var aa = d1x * d1x + d1y * d1y + d1z * d1z;
        var ee = d2x * d2x + d2y * d2y + d2z * d2z;
        var ff = d2x * rx + d2y * ry + d2z * rz;
        float s;
        float t;
        // Both segments degenerate to points, so both parameters are 0.
        if (aa <= 1.0e-12f && ee <= 1.0e-12f) {
            s = 0.0f;
            t = 0.0f;
        } else if (aa <= 1.0e-12f) {
            s = 0.0f;
            // P is a point, so t is r projected onto d2, clamped to [0,1].
            t = clamp01(ff / ee);
        } else {
            var c = d1x * rx + d1y * ry + d1z * rz;
            if (ee <= 1.0e-12f) {
                t = 0.0f;
                // Q is a point, as with a sphere collider, so s is P0 projected toward Q0 along
                // d1.
                s = clamp01(-c / aa);
            } else {
                var b = d1x * d2x + d1y * d2y + d1z * d2z;
                var denom = aa * ee - b * b;
                // Near-parallel segments have no single best s; s = 0 is used.
                s = denom > 1.0e-12f ? clamp01((b * ff - c * ee) / denom) : 0.0f;
                // t follows from s; if it falls outside [0,1], it is clamped and s is recomputed
                // against that end of Q.
                t = (b * s + ff) / ee;
                if (t < 0.0f) {
                    t = 0.0f;
                    s = clamp01(-c / aa);
                } else if (t > 1.0f) {
                    t = 1.0f;
                    s = clamp01((b - c) / aa);
                }
            }
        }
        state.segmentS = s;
        state.segmentT = t;
    }

    private static boolean isFinite(float[] values, int count) {
        // Stops at the first NaN or infinity in the first count*3 entries.
        for (int offset = 0, end = count * 3; offset < end; offset++) {
            if (!Float.isFinite(values[offset])) {
                return false;
            }
        }
        return true;
    }

    private static float clamp01(float in) {
        // Delegates to class_3532.method_15363 with bounds 0 and 1.
        return class_3532.method_15363(in, 0.0f, 1.0f);
    }

    /**
     * Per-context simulation data cached between apply calls; the arrays are sized once by
     * allocate.
     */
    private static final class State {
        private AzBoneChain chain;
        /**
         * Set when the main chain cannot be resolved; it turns every later apply into a no-op.
         */
        private boolean failed;
        /**
         * False until the first snap; while false, apply snaps.
         */
        private boolean initialized;
        private float[] position;
        private float[] previous;
        private float[] velocity;
        private float[] target;
        /**
         * The smoothed world position that the particles have followed so far, which trails the
         * entity when motionSmoothing is above 0.
         */
        private double lastX;
        private double lastY;
        private double lastZ;
        private AzBoneChain[] colliderChains;
        private float[] colliders;
        /**
         * Particle radius in entity units, refreshed each frame by updateColliders.
         */
        private float particleRadius;
        private final Vector3f scratch = new Vector3f();
        private final Vector3f scratch2 = new Vector3f();
        /**
         * Output slots for closestSegmentParams, read right after each call.
         */
        private float segmentS;
        private float segmentT;

        /**
         * Called once, after the main chain resolves; point count does not change afterward.
         */
        void allocate(int count) {
            this.position = new float[count * 3];
            this.previous = new float[count * 3];
            this.velocity = new float[count * 3];
            this.target = new float[count * 3];
        }
    }

    public static final class Builder<T> {
        private final String[] bones;
        private boolean hasTip;
        private float tipX;
        private float tipY;
        private float tipZ;
        /**
         * Defaults: stiffness 0.2, damping 0.25, no gravity, full inertia, teleport at 2 blocks,
         * smoothing over 1 tick.
         */
        private float stiffness = 0.2f;
        private float damping = 0.25f;
        private float gravity;
        private float inertia = 1.0f;
        private AzEntityModelSpace space = AzEntityModelSpace.DEFAULT;
        private final List<AzBoneConstraint> constraints = new ArrayList<>();
        private final List<AzSpringCollider> colliders = new ArrayList<>();
        private float radius;
        private boolean ground;
        private float teleportDistance = 2.0f;
        private float motionSmoothing = 1.0f;

        private Builder(String[] bones) {
            if (bones.length == 0) {
                // Rejects an empty chain up front, since apply assumes at least a root point.
                throw new IllegalArgumentException("A spring chain needs at least one bone");
            }
            // Cloned, so later changes to the caller's array cannot alter the chain.
            this.bones = bones.clone();
        }

        /**
         * Adds a tip point past the last bone, which gives the final bone a
         * direction to aim along. Authored in that bone's model-space frame.
         */
        public Builder<T> tip(float x, float y, float z) {
            this.hasTip = true;
            this.tipX = x;
            this.tipY = y;
            this.tipZ = z;
            return this;
        }

        public Builder<T> stiffness(float stiffness) {
            // Values outside [0,1] are clamped, so 1.5 becomes 1.
            this.stiffness = clamp01(stiffness);
            return this;
        }

        public Builder<T> damping(float damping) {
            this.damping = clamp01(damping);
            return this;
        }

        /**
         * Downward acceleration, per tick squared.
         */
        public Builder<T> gravity(float gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * How much of the rig's world motion is injected as inertia: 0 ignores
         * it entirely, 1 passes it fully.
         */
        public Builder<T> inertia(float inertia) {
            this.inertia = clamp01(inertia);
            return this;
        }

        /**
         * The space that model positions are converted into for the
         * simulation.
         */
        public Builder<T> space(AzEntityModelSpace space) {
            this.space = Objects.requireNonNull(space, "space");
            return this;
        }

        public Builder<T> constraint(AzBoneConstraint... constraints) {
            // List.of rejects null elements with a NullPointerException, so no null constraint
            // reaches apply.
            this.constraints.addAll(List.of(constraints));
            return this;
        }

        public Builder<T> collider(AzSpringCollider... colliders) {
            // Colliders are snapshotted into an array at build time; order sets the order of the
            // pushes in collide.
            this.colliders.addAll(List.of(colliders));
            return this;
        }

        /**
         * Particle radius in model pixels, used against colliders and the
         * ground. Negative values become 0, the default.
         */
        public Builder<T> radius(float pixels) {
            this.radius = Math.max(0.0f, pixels);
            return this;
        }

        /** Keeps particles at or above entity-feet level. */
        public Builder<T> ground(boolean ground) {
            this.ground = ground;
            return this;
        }

        /** World distance in blocks past which the chain resnaps. Default 2.0. */
        public Builder<T> teleportDistance(float blocks) {
            // Negative distances become 0, which makes any movement snap the chain.
            this.teleportDistance = Math.max(0.0f, blocks);
            return this;
        }

        /**
         * Time constant, in ticks, for following the rig's world motion; 0
         * follows it at once.
         */
        public Builder<T> motionSmoothing(float ticks) {
            // Negative values become 0, the follow-at-once case.
            this.motionSmoothing = Math.max(0.0f, ticks);
            return this;
        }

        public AzSpringBone<T> build() {
            // Each build copies the current settings, so one builder can produce several
            // independent modifiers.
            return new AzSpringBone<>(this);
        }

        private static float clamp01(float in) {
            return class_3532.method_15363(in, 0.0f, 1.0f);
        }
    }
}
