// Stand-in for Minecraft client: net.minecraft.client.renderer.LevelRenderer.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import com.simibubi.create.content.equipment.hats.EntityHats;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Draws the level into the recording buffers: the chunk sections near the camera and in the
 * sub-levels, meshed each frame from their regions (every block's baked model with its model data,
 * in each render type the model names, moved by the state's offset; faces are not culled), the
 * entities with Create's hat layer (those in a sub-level's plot under its pose; the camera's own
 * only in third person), then the block entities
 * of those chunks (each sub-level's under its pose) with their visuals, and the stage events around
 * them, and last the first-person hands. The visuals are culled against the frustum in the space
 * their block entities' positions are in: the world's, or a sub-level's plot.
 */
public class LevelRenderer {
    /** How far, in chunks, the block entities around the camera are drawn. */
    private static final int RENDER_DISTANCE = 4;
    /**
     * A fixed cut-off; the real renderer asks each entity whether it renders at its distance,
     * scaled by the entity distance option.
     */
    private static final double ENTITY_DISTANCE = 64;
    /** The quads of a model: those of no side, then each side's. */
    private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private RenderTarget particlesTarget;
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new HashMap<>();

    /** The plain level keeps no light map, so every position is lit fully by block and sky. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        // The real renderer reads the sky and block light stored in the level, and the block's own
        // emission.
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
        Matrix4f worldViewProjection = new Matrix4f(projection).mul(modelView).translate((float) -eye.x, (float) -eye.y, (float) -eye.z);
        ChunkPos center = new ChunkPos(BlockPos.containing(eye));
        List<SubLevel> subLevels = new ArrayList<>();
        for (SubLevel sub : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            Pose3dc pose = ((ClientSubLevel) sub).renderPose(partialTick);
            if (pose.transformPosition(new Vec3(pose.rotationPoint().x(), pose.rotationPoint().y(), pose.rotationPoint().z()))
                    .closerThan(eye, RENDER_DISTANCE * 16)) subLevels.add(sub);
        }
        // No sky is drawn before this event here, unlike the real renderer.
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, modelView, deltaTracker, camera);
        RenderChunkRegion region = new RenderChunkRegion(level);
        // The real renderer keeps compiled section meshes and draws those in the frustum; here
        // each loaded chunk in the square is meshed again every frame, with a fixed radius rather
        // than the render distance option.
        for (int x = center.x - RENDER_DISTANCE; x <= center.x + RENDER_DISTANCE; x++) {
            for (int z = center.z - RENDER_DISTANCE; z <= center.z + RENDER_DISTANCE; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk != null) compileChunk(region, chunk, poseStack, buffers, eye);
            }
        }
        for (SubLevel sub : subLevels) {
            Pose3dc pose = ((ClientSubLevel) sub).renderPose(partialTick);
            poseStack.pushPose();
            placeSubLevel(poseStack, pose, eye);
            for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                compileChunk(region, holder.getChunk(), poseStack, buffers,
                        new Vec3(pose.rotationPoint().x(), pose.rotationPoint().y(), pose.rotationPoint().z()));
            }
            poseStack.popPose();
        }
        // The real renderer also posts the cutout, cutout-mipped and tripwire block stages; they
        // are not posted here.
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, poseStack, modelView, deltaTracker, camera);

        boolean firstPerson = minecraft.options.getCameraType().isFirstPerson();
        for (Entity entity : level.getAllEntities()) {
            // The camera's own entity (the user's player) is drawn only in third person; other players always.
            if (firstPerson && entity == minecraft.cameraEntity) continue;
            EntityRenderer<Entity> renderer = renderer(entity);
            poseStack.pushPose();
            // An entity in a sub-level's plot (a seat on a car and its rider) is drawn under the sub-level's pose.
            SubLevel sub = Sable.HELPER.getContaining(level, entity.position());
            Vec3 origin = eye;
            if (sub != null && subLevels.contains(sub)) {
                Pose3dc pose = ((ClientSubLevel) sub).renderPose(partialTick);
                placeSubLevel(poseStack, pose, eye);
                origin = new Vec3(pose.rotationPoint().x(), pose.rotationPoint().y(), pose.rotationPoint().z());
            } else if (sub != null || !entity.position().closerThan(eye, ENTITY_DISTANCE)) {
                poseStack.popPose();
                continue;
            }
            // The current position and yaw are used; the real renderer interpolates both from the
            // last tick by the partial tick.
            poseStack.translate(entity.getX() - origin.x, entity.getY() - origin.y, entity.getZ() - origin.z);
            int light = getLightColor(level, entity.blockPosition());
            if (renderer != null) renderer.render(entity, entity.getYRot(), partialTick, poseStack, buffers, light);
            // Create's hat layer, which Create adds to every living entity's renderer, players' among them.
            if (entity instanceof LivingEntity living) {
                renderHat(living, poseStack, buffers, light);
            }
            poseStack.popPose();
        }
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, modelView, deltaTracker, camera);

        BlockEntityRenderDispatcher dispatcher = minecraft.getBlockEntityRenderDispatcher();
        VisualizationManagerImpl visuals = VisualizationManagerImpl.get(level);
        Map<BlockEntity, Matrix4f> near = new LinkedHashMap<>();
        dispatcher.prepare(eye);
        for (int x = center.x - RENDER_DISTANCE; x <= center.x + RENDER_DISTANCE; x++) {
            for (int z = center.z - RENDER_DISTANCE; z <= center.z + RENDER_DISTANCE; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                // Every block entity in the square is drawn; the real renderer also skips those
                // outside the frustum or past their renderer's view distance.
                for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                    near.put(blockEntity, worldViewProjection);
                    renderBlockEntity(blockEntity, visuals, dispatcher, poseStack, buffers, partialTick, eye);
                }
            }
        }
        for (SubLevel sub : subLevels) {
            Pose3dc pose = ((ClientSubLevel) sub).renderPose(partialTick);
            poseStack.pushPose();
            placeSubLevel(poseStack, pose, eye);
            // The plot's positions are carried to the world by the pose: its visuals are culled in plot space.
            Matrix4f plotViewProjection = new Matrix4f(worldViewProjection)
                    .translate((float) pose.position().x(), (float) pose.position().y(), (float) pose.position().z())
                    .rotate(new Quaternionf(pose.orientation()))
                    .scale((float) pose.scale().x(), (float) pose.scale().y(), (float) pose.scale().z())
                    .translate((float) -pose.rotationPoint().x(), (float) -pose.rotationPoint().y(), (float) -pose.rotationPoint().z());
            Vec3 local = pose.transformPositionInverse(eye);
            dispatcher.prepare(local);
            for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                for (BlockEntity blockEntity : List.copyOf(holder.getChunk().getBlockEntities().values())) {
                    near.put(blockEntity, plotViewProjection);
                    renderBlockEntity(blockEntity, visuals, dispatcher, poseStack, buffers, partialTick,
                            new Vec3(pose.rotationPoint().x(), pose.rotationPoint().y(), pose.rotationPoint().z()));
                }
            }
            poseStack.popPose();
        }
        dispatcher.prepare(eye);
        visuals.beginFrame(near, partialTick, worldViewProjection);
        stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, poseStack, modelView, deltaTracker, camera);
        buffers.endBatch();
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, modelView, deltaTracker, camera);
        minecraft.particleEngine.render(camera, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, modelView, deltaTracker, camera);
        // No weather is drawn before this event here.
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, poseStack, modelView, deltaTracker, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, modelView, deltaTracker, camera);
        buffers.endBatch();
        if (firstPerson && minecraft.player != null && minecraft.cameraEntity == minecraft.player) {
            itemInHandRenderer.renderHandsWithItems(partialTick, new PoseStack(), buffers, minecraft.player,
                    getLightColor(level, minecraft.player.blockPosition()));
        }
    }

    /** The hat Create's hat layer puts on the entity's head, if it wears one. */
    private static void renderHat(LivingEntity entity, PoseStack poseStack, MultiBufferSource buffers, int light) {
        PartialModel hat = EntityHats.getHatFor(entity);
        if (hat == null) return;
        poseStack.pushPose();
        poseStack.translate(0, entity.getEyeHeight(), 0);
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-entity.getYRot())));
        CachedBuffers.partial(hat, Blocks.AIR.defaultBlockState()).translate(-.5f, 0, -.5f).light(light)
                .renderInto(poseStack, buffers.getBuffer(RenderType.cutoutMipped()));
        poseStack.popPose();
    }

    /** Moves the pose from the camera to a sub-level's plot: its position, orientation and scale about its rotation point. */
    private static void placeSubLevel(PoseStack poseStack, Pose3dc pose, Vec3 eye) {
        poseStack.translate(pose.position().x() - eye.x, pose.position().y() - eye.y, pose.position().z() - eye.z);
        poseStack.mulPose(new Quaternionf(pose.orientation()));
        poseStack.scale((float) pose.scale().x(), (float) pose.scale().y(), (float) pose.scale().z());
    }

    /**
     * Meshes a chunk's sections that hold blocks: each block's baked model, with the model data its
     * block entity gives and the model gathers from the region, in every render type the model
     * names, moved from origin to the block.
     */
    private static void compileChunk(RenderChunkRegion region, LevelChunk chunk, PoseStack poseStack, MultiBufferSource buffers, Vec3 origin) {
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        // The real renderer seeds the random for each block from the state's seed at its position;
        // here one random per chunk serves every block unseeded.
        RandomSource random = RandomSource.create();
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            if (sections[index].hasOnlyAir()) continue;
            int y0 = chunk.getSectionYFromSectionIndex(index) << 4;
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(chunk.getPos().getMinBlockX(), y0, chunk.getPos().getMinBlockZ()),
                    new BlockPos(chunk.getPos().getMaxBlockX(), y0 + 15, chunk.getPos().getMaxBlockZ()))) {
                BlockState state = region.getBlockState(pos);
                if (state.isAir()) continue;
                BakedModel model = blocks.getBlockModel(state);
                BlockEntity blockEntity = region.getBlockEntity(pos);
                ModelData data = model.getModelData(region, pos, state, blockEntity == null ? ModelData.EMPTY : blockEntity.getModelData());
                Vec3 offset = state.getOffset(region, pos);
                poseStack.pushPose();
                poseStack.translate(pos.getX() - origin.x + offset.x, pos.getY() - origin.y + offset.y, pos.getZ() - origin.z + offset.z);
                for (RenderType type : model.getRenderTypes(state, random, data)) {
                    VertexConsumer consumer = buffers.getBuffer(type);
                    for (Direction side : SIDES) {
                        for (BakedQuad quad : model.getQuads(state, side, random, data, type)) {
                            // Only the packed light is applied: no ambient occlusion, face shading
                            // or tint colour, which the real renderer gives, such as the biome
                            // tint of grass and leaves.
                            putQuad(poseStack.last(), consumer, quad, getLightColor(region, pos));
                        }
                    }
                }
                poseStack.popPose();
            }
        }
    }

    /** The quad's four vertices, moved by the pose, with their colour, uv and normal and the block's light. */
    private static void putQuad(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad, int light) {
        int[] data = quad.getVertices();
        for (int i = 0; i + 7 < data.length; i += 8) {
            int packed = data[i + 7];
            int color = data[i + 3];
            consumer.addVertex(pose.pose(), Float.intBitsToFloat(data[i]), Float.intBitsToFloat(data[i + 1]), Float.intBitsToFloat(data[i + 2]))
                    .setColor(color & 255, color >> 8 & 255, color >> 16 & 255, color >>> 24)
                    .setUv(Float.intBitsToFloat(data[i + 4]), Float.intBitsToFloat(data[i + 5]))
                    .setUv1(0, 10)
                    .setLight(light)
                    .setNormal(pose, (byte) packed / 127f, (byte) (packed >> 8) / 127f, (byte) (packed >> 16) / 127f);
        }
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
