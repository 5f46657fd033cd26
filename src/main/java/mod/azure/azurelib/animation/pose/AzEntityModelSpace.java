package mod.azure.azurelib.animation.pose;

import net.minecraft.class_1297;

import org.joml.Vector3f;

/**
 * Converts points between an entity's model space and its entity space, both in blocks.
 */
public interface AzEntityModelSpace {
    /**
     * Entity space is model space turned about +Y by (180 - yaw) degrees, as the game renders an
     * entity, with its origin at the entity's feet. It keeps the world's axes, so world motion,
     * gravity on -Y and the ground at y = 0 apply to it directly.
     */
    AzEntityModelSpace DEFAULT = new AzEntityModelSpace() {
        @Override
        public void modelToEntity(class_1297 entity, float partialTick, Vector3f point) {
            point.rotateY((float) Math.toRadians(180.0f - entity.method_5705(partialTick)));
        }

        @Override
        public void entityToModel(class_1297 entity, float partialTick, Vector3f point) {
            point.rotateY((float) -Math.toRadians(180.0f - entity.method_5705(partialTick)));
        }
    };

    /**
     * Converts the point in place.
     */
    void modelToEntity(class_1297 entity, float partialTick, Vector3f point);

    /**
     * Converts the point in place; the inverse of modelToEntity.
     */
    void entityToModel(class_1297 entity, float partialTick, Vector3f point);
}
