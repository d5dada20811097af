// Stand-in for Minecraft client: net.minecraft.client.renderer.LevelRenderer.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Draws the level into the recording buffers: the entities, then the block entities in the chunks
 * near the camera and in the sub-levels (each under its pose), with their visuals, and the stage
 * events around them. Chunk meshes are not built.
 */
public class LevelRenderer {
    /** How far, in chunks, the block entities around the camera are drawn. */
    private static final int RENDER_DISTANCE = 4;
    private static final double ENTITY_DISTANCE = 64;

    private RenderTarget particlesTarget;
    private final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new HashMap<>();

    /** The plain level keeps no light map, so every position is lit fully by block and sky. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.pack(15, 15);
    }

    /** Set only when shader transparency is on, which it never is here. */
    public RenderTarget getParticlesTarget() {
        return particlesTarget;
    }

    /** The client start makes each registered entity renderer once. */
    public void setEntityRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        entityRenderers.clear();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        providers.forEach((type, provider) -> entityRenderers.put(type, provider.create(context)));
    }

    public void renderLevel(DeltaTracker deltaTracker, Camera camera, Matrix4f projection) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 eye = camera.getPosition();
        PoseStack poseStack = new PoseStack();
        Matrix4f modelView = new Matrix4f().rotation(new Quaternionf(camera.rotation()).conjugate());
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, modelView, deltaTracker, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, poseStack, modelView, deltaTracker, camera);

        for (Entity entity : level.getAllEntities()) {
            EntityRenderer<Entity> renderer = renderer(entity);
            if (renderer == null || !entity.position().closerThan(eye, ENTITY_DISTANCE)) continue;
            poseStack.pushPose();
            poseStack.translate(entity.getX() - eye.x, entity.getY() - eye.y, entity.getZ() - eye.z);
            renderer.render(entity, entity.getYRot(), partialTick, poseStack, buffers, getLightColor(level, entity.blockPosition()));
            poseStack.popPose();
        }
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, modelView, deltaTracker, camera);

        BlockEntityRenderDispatcher dispatcher = minecraft.getBlockEntityRenderDispatcher();
        VisualizationManagerImpl visuals = VisualizationManagerImpl.get(level);
        List<BlockEntity> near = new ArrayList<>();
        ChunkPos center = new ChunkPos(BlockPos.containing(eye));
        dispatcher.prepare(eye);
        for (int x = center.x - RENDER_DISTANCE; x <= center.x + RENDER_DISTANCE; x++) {
            for (int z = center.z - RENDER_DISTANCE; z <= center.z + RENDER_DISTANCE; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                    near.add(blockEntity);
                    renderBlockEntity(blockEntity, visuals, dispatcher, poseStack, buffers, partialTick, eye);
                }
            }
        }
        for (SubLevel sub : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            Pose3dc pose = ((ClientSubLevel) sub).renderPose(partialTick);
            if (!pose.transformPosition(new Vec3(pose.rotationPoint().x(), pose.rotationPoint().y(), pose.rotationPoint().z()))
                    .closerThan(eye, RENDER_DISTANCE * 16)) continue;
            poseStack.pushPose();
            poseStack.translate(pose.position().x() - eye.x, pose.position().y() - eye.y, pose.position().z() - eye.z);
            poseStack.mulPose(new Quaternionf(pose.orientation()));
            poseStack.scale((float) pose.scale().x(), (float) pose.scale().y(), (float) pose.scale().z());
            Vec3 local = pose.transformPositionInverse(eye);
            dispatcher.prepare(local);
            for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                for (BlockEntity blockEntity : List.copyOf(holder.getChunk().getBlockEntities().values())) {
                    near.add(blockEntity);
                    renderBlockEntity(blockEntity, visuals, dispatcher, poseStack, buffers, partialTick,
                            new Vec3(pose.rotationPoint().x(), pose.rotationPoint().y(), pose.rotationPoint().z()));
                }
            }
            poseStack.popPose();
        }
        dispatcher.prepare(eye);
        visuals.beginFrame(near, partialTick, new Matrix4f(projection).mul(modelView));
        stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, poseStack, modelView, deltaTracker, camera);
        buffers.endBatch();
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, modelView, deltaTracker, camera);
        minecraft.particleEngine.render(camera, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, modelView, deltaTracker, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, poseStack, modelView, deltaTracker, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, modelView, deltaTracker, camera);
        buffers.endBatch();
    }

    /** The block entity's renderer draws it with the pose moved from the origin to its block, unless its visual draws all of it. */
    private static void renderBlockEntity(BlockEntity blockEntity, VisualizationManagerImpl visuals, BlockEntityRenderDispatcher dispatcher,
            PoseStack poseStack, MultiBufferSource buffers, float partialTick, Vec3 origin) {
        if (visuals.skipsVanillaRender(blockEntity)) return;
        BlockPos pos = blockEntity.getBlockPos();
        poseStack.pushPose();
        poseStack.translate(pos.getX() - origin.x, pos.getY() - origin.y, pos.getZ() - origin.z);
        dispatcher.render(blockEntity, partialTick, poseStack, buffers);
        poseStack.popPose();
    }

    @SuppressWarnings("unchecked")
    private EntityRenderer<Entity> renderer(Entity entity) {
        return (EntityRenderer<Entity>) entityRenderers.get(entity.getType());
    }

    private static void stage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f modelView, DeltaTracker deltaTracker,
            Camera camera) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, modelView, deltaTracker, camera));
    }
}
