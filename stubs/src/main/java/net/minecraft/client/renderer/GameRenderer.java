// Stand-in for Minecraft client: net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class GameRenderer {
    private static final ShaderInstance PARTICLE_SHADER = new ShaderInstance("particle");

    /** How far the player reaches an entity: the game's default entity interaction range. */
    private static final double ENTITY_REACH = 3.0;

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public static ShaderInstance getParticleShader() {
        return PARTICLE_SHADER;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /**
     * Works out what the crosshair rests on, from the camera entity's eyes along its view: the first
     * block within the player's block reach, or a living entity in front of it within the entity
     * reach; past both reaches it is a miss at the block reach. As with Sable, the ray is also taken
     * into each sub-level's plot by its pose, and its blocks and the entities in its plot are met
     * there; the nearest hit wins, a sub-level's keeping its plot position and location.
     */
    public void pick(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity camera = minecraft.cameraEntity;
        if (camera == null || minecraft.level == null || minecraft.player == null) {
            return;
        }
        ClientLevel level = minecraft.level;
        double blockReach = minecraft.player.blockInteractionRange();
        // The entity reach is fixed here, where the real renderer reads the player's entity
        // interaction range.
        double reach = Math.max(blockReach, ENTITY_REACH);
        Vec3 eye = camera.getEyePosition(partialTick);
        Vec3 view = camera.getViewVector(partialTick);
        Vec3 end = eye.add(view.scale(reach));
        // The open world (no sub-level, no pose), then each sub-level's plot.
        List<SubLevel> spaces = new ArrayList<>();
        spaces.add(null);
        for (SubLevel sub : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (!sub.isRemoved()) spaces.add(sub);
        }
        HitResult block = null;
        double blockDistance = Double.MAX_VALUE;
        for (SubLevel sub : spaces) {
            Vec3 from = sub == null ? eye : sub.logicalPose().transformPositionInverse(eye);
            Vec3 to = sub == null ? end : sub.logicalPose().transformPositionInverse(end);
            BlockHitResult hit = clip(level, from, to);
            if (block == null) block = hit;
            // Only a sub-level's own blocks: the ray in its plot may pass a neighbouring plot.
            if (hit.getType() == HitResult.Type.MISS || sub != null && Sable.HELPER.getContaining(level, hit.getBlockPos()) != sub) continue;
            double distance = toWorld(sub, hit.getLocation()).distanceToSqr(eye);
            if (distance < blockDistance) {
                block = hit;
                blockDistance = distance;
            }
        }
        double limit = blockDistance == Double.MAX_VALUE ? reach * reach : blockDistance;
        Entity picked = null;
        Vec3 at = null;
        for (SubLevel sub : spaces) {
            Vec3 from = sub == null ? eye : sub.logicalPose().transformPositionInverse(eye);
            Vec3 to = sub == null ? end : sub.logicalPose().transformPositionInverse(end);
            // Only living entities are taken here; the real renderer takes any pickable entity
            // that is not a spectator.
            for (Entity entity : level.getEntities(camera, new AABB(from, to).inflate(1.0), e -> e instanceof LivingEntity && e.isAlive()
                    && !e.isSpectator() && e != camera.getVehicle() && e.getVehicle() != camera)) {
                if (sub != null && Sable.HELPER.getContaining(level, entity.position()) != sub) continue;
                AABB box = entity.getBoundingBox();
                Vec3 hit = box.contains(from) ? from : box.clip(from, to).orElse(null);
                if (hit != null && toWorld(sub, hit).distanceToSqr(eye) < limit) {
                    limit = toWorld(sub, hit).distanceToSqr(eye);
                    picked = entity;
                    at = hit;
                }
            }
        }
        // Set even for an entity past the entity reach; the real renderer sets it only when the
        // hit result is an entity hit.
        minecraft.crosshairPickEntity = picked;
        if (picked != null && limit <= ENTITY_REACH * ENTITY_REACH) {
            minecraft.hitResult = new EntityHitResult(picked, at);
        } else if (block.getType() != HitResult.Type.MISS && blockDistance <= blockReach * blockReach) {
            minecraft.hitResult = block;
        } else {
            Vec3 miss = eye.add(view.scale(blockReach));
            minecraft.hitResult = BlockHitResult.miss(miss, Direction.getNearest(view.x, view.y, view.z), BlockPos.containing(miss));
        }
    }

    /** A point of the space (a sub-level's plot, or the world for none) in the world. */
    private static Vec3 toWorld(SubLevel sub, Vec3 point) {
        return sub == null ? point : sub.logicalPose().transformPosition(point);
    }

    /** The first block outline the ray from one point to the other meets. */
    private static BlockHitResult clip(ClientLevel level, Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, CollisionContext.empty()));
    }

    /**
     * One frame into the recording buffers: the crosshair's target is worked out, the camera goes to
     * the camera entity, the level is drawn from there, then the GUI over it.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.renderBuffers().bufferSource().drawn().clear();
        if (renderLevel && minecraft.level != null && minecraft.cameraEntity != null) {
            pick(deltaTracker.getGameTimeDeltaPartialTick(true));
            mainCamera.setup(minecraft.cameraEntity, deltaTracker.getGameTimeDeltaPartialTick(true));
            float aspect = (float) minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getGuiScaledHeight();
            // A fixed 70 degree field of view and 256 far plane, where the real renderer takes the
            // field of view from the options and the far plane from the render distance.
            minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera,
                    new Matrix4f().perspective((float) Math.toRadians(70), aspect, 0.05F, 256));
        }
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        if (minecraft.level != null) {
            minecraft.gui.render(graphics, deltaTracker);
        }
        if (minecraft.screen != null) {
            // The cursor is passed as 0, 0 here; the real renderer gives the scaled mouse
            // position.
            minecraft.screen.render(graphics, 0, 0, deltaTracker.getGameTimeDeltaPartialTick(true));
        }
        graphics.flush();
    }

    /** The blur post-effect has no frame to blur here; the call is dropped. */
    public void processBlurEffect(float partialTick) {
    }
}
