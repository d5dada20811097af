package com.rallarel.loconautics.content.buffer;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.common.copycat.CopycatPlacement;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

/** Renders the buffer's three moving parts: sleeve, rod and head. */
public class BufferRenderer extends SmartBlockEntityRenderer<BufferBlockEntity> {

    /**
     * Converts pixels to blocks.
     */
    private static final float PX = 1.0f / 16.0f;

    /** Distance of the rod's rear anchor plane, in pixels. */
    private static final float ROD_BACK = 16.0f;

    /** Unscaled rod model length, in pixels. */
    private static final float ROD_LENGTH = 6.0f;


    public BufferRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(BufferBlockEntity be, float partialTicks, PoseStack ps, MultiBufferSource bufferSource, int light, int overlay) {
        BlockState state = be.getBlockState();
        DyeColor color = ((BufferBlock) state.getBlock()).getColor();
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.cutoutMipped());

        // smoothed extension in pixels
        float extension = be.shownExtensionPixels(partialTicks);

        // rotate the Z-based models to the block's facing
        float blockstateYaw = (be.facing().toYRot() + 180.0f) % 360.0f;

        ps.pushPose();
        // Pivots on the block centre, raised by the same placement offset that tipLocal uses.
        ps.translate(0.5f, be.getBlockState().getValue(CopycatPlacement.PLACEMENT).blocks(), 0.5f);
        ps.mulPose(Axis.YP.rotationDegrees(-blockstateYaw));
        ps.translate(-0.5f, 0.0f, -0.5f);

        // Sleeve: moves out with the extension, at most sleeveOutPixels
        ps.pushPose();
        // For example, FULL extends 8 px, so the sleeve moves min(8, 3) = 3 px. HALF's sleeve
        // never moves.
        ps.translate(0.0f, 0.0f, -Math.min(extension, be.size().sleeveOutPixels()) * PX);
        CachedBuffers.partial(LoconauticsPartialModels.BUFFER_SLEEVES.get(color), state)
                .light(light)
                .renderInto(ps, buffer);
        ps.popPose();

        // Rod: stretched along Z about its rear end to cover the extension
        ps.pushPose();
        // Scales about z = 1, the rod's rear end, so only the front stretches. For example, FULL
        // at 8 px scales by (6 + 8) / 6 ≈ 2.33.
        ps.translate(0.0f, 0.0f, 1.0f);
        ps.scale(1.0f, 1.0f, (ROD_LENGTH + extension) / ROD_LENGTH);
        ps.translate(0.0f, 0.0f, -1.0f);
        CachedBuffers.partial(LoconauticsPartialModels.BUFFER_RODS.get(color), state)
                .light(light)
                .renderInto(ps, buffer);
        ps.popPose();

        // Head: moved forward by the full extension
        ps.translate(0.0f, 0.0f, -extension * PX);
        CachedBuffers.partial(LoconauticsPartialModels.BUFFER_HEADS.get(color), state)
                .light(light)
                .renderInto(ps, buffer);
        ps.popPose();
    }
}
