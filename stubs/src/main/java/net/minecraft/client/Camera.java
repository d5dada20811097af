// Stand-in for Minecraft client: net.minecraft.client.Camera.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    /**
     * At the entity's eyes, looking where it looks: turned half round from the default view along
     * -z to face +z (yaw 0), then by the yaw clockwise seen from above and the pitch downwards.
     */
    public void setup(Entity entity, float partialTick) {
        // Always at the eyes here; the game's camera also takes the level and third-person flags
        // and moves back for those views.
        position = entity.getEyePosition(partialTick);
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(entity.getYRot()), (float) -Math.toRadians(entity.getXRot()), 0.0F);
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
