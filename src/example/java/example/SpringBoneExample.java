/*
 * Plays the game's part for one entity with a spring tail: each frame it sets the authored pose,
 * moves the entity by a tick and runs the pose modifiers, then prints the tail's rotations. The
 * entity stands, walks along +X, stops, and is then teleported.
 */
package example;

import java.util.List;
import java.util.Locale;

import mod.azure.azurelib.animation.pose.AzBone;
import mod.azure.azurelib.animation.pose.AzPoseContext;
import mod.azure.azurelib.animation.pose.AzPoseModifier;
import mod.azure.azurelib.animation.pose.secondary.AzSpringBone;

import net.minecraft.class_1297;

public final class SpringBoneExample {
    private SpringBoneExample() {
    }

    public static void main(String[] args) {
        // A body with a tail rising behind it; model +Z is behind an entity facing +X (yaw -90).
        var body = new AzBone("body", null, 0.0f, 12.0f, 0.0f);
        var tail1 = new AzBone("tail1", body, 0.0f, 12.0f, 4.0f);
        var tail2 = new AzBone("tail2", tail1, 0.0f, 14.0f, 8.0f);
        var tail3 = new AzBone("tail3", tail2, 0.0f, 16.0f, 12.0f);
        var tail = new AzBone[] {tail1, tail2, tail3};
        var entity = new class_1297();
        // Spawned facing +X, so that it does not turn on the first frames.
        entity.tick(0.0, 0.0, 0.0, -90.0f);
        entity.tick(0.0, 0.0, 0.0, -90.0f);
        var pose = new AzPoseContext<>(entity, body, tail1, tail2, tail3);
        List<AzPoseModifier<class_1297>> modifiers = List.of(AzSpringBone.<class_1297>chain("tail1", "tail2", "tail3")
                .tip(0.0f, 18.0f, 16.0f)
                .damping(0.5f)
                .gravity(0.01f)
                .radius(1.0f)
                .ground(true)
                .build());

        var x = 0.0;
        for (var tick = 0; tick < 40; tick++) {
            String phase;
            if (tick < 3) {
                phase = "stand";
            } else if (tick < 13) {
                phase = "walk";
                x += 0.3;
            } else if (tick < 35) {
                phase = "stop";
            } else if (tick == 35) {
                phase = "teleport";
                x += 10.0;
            } else {
                phase = "stand";
            }
            entity.tick(x, 0.0, 0.0, -90.0f);
            // The animator's part: this model's authored pose is the rest pose.
            for (var bone : tail) {
                bone.rotation().zero();
            }
            pose.apply(modifiers, 0.5f, 1.0f, false);

            var line = new StringBuilder(String.format(Locale.ROOT, "tick %2d %-8s x %5.2f", tick, phase, x));
            for (var bone : tail) {
                var rotation = bone.rotation();
                line.append(String.format(Locale.ROOT, " | %s %6.1f %6.1f %6.1f", bone.name(),
                        Math.toDegrees(rotation.x), Math.toDegrees(rotation.y), Math.toDegrees(rotation.z)));
            }
            System.out.println(line);
        }
    }
}
