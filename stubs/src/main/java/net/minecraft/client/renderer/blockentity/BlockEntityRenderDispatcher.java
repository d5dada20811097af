// Stand-in for Minecraft client: net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

/** Hands each block entity to the renderer registered for its type, if it is close enough to the camera to be drawn. */
public class BlockEntityRenderDispatcher {
    /** No overlay: the block entity is neither hurt nor flashing. */
    private static final int NO_OVERLAY = 10 << 16;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private Vec3 camera = Vec3.ZERO;

    /** The client start makes each registered renderer once. */
    public void setRenderers(Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers) {
        renderers.clear();
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    /** Where the camera is, in the coordinates of the block entities drawn next (a sub-level's are its plot's). */
    public void prepare(Vec3 camera) {
        this.camera = camera;
    }

    /** Draws the block entity with the pose at its block. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
        // Unlike Minecraft, there is no check that the type is valid for the block state, and no
        // crash report wraps the draw.
        if (renderer == null || blockEntity.getLevel() == null
                || !renderer.shouldRender(blockEntity, camera)) {
            return;
        }
        renderer.render(blockEntity, partialTick, poseStack, bufferSource,
                LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos()), NO_OVERLAY);
    }
}
