/*
 * Draws a connector's in-progress hose each frame while its block entity holds a preview strand.
 * Only when a preview is active on a connector that already has attached strands does it also draw
 * a knot model at the attachment point, aimed out of the open side.
 */
package com.rallarel.loconautics.content.hose.link;

import com.rallarel.loconautics.client.HoseDraw;
import com.rallarel.loconautics.client.HoseStrandDraw;
import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour;
import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the preview strand while a hose is being laid, and the connector knot while a strand is
 * previewed on a connector that already holds one.
 */
public class HoseConnectorRenderer implements BlockEntityRenderer<HoseConnectorBlockEntity> {
    public HoseConnectorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(HoseConnectorBlockEntity be, float partialTicks, PoseStack ps, MultiBufferSource buffer,
                       int light, int overlay) {
        if (be.previewStrand() != null && be.getLevel() != null) {
            HoseStrandDraw.draw(ps, buffer, be.getLevel(), be.getBlockPos(), be.getBlockState(), be.previewStrand());
        }

        SteelCableHolderBehaviour holder = be.getBehaviour(SteelCableHolderBehaviour.TYPE);
        // Stops unless there is a preview and the holder already has at least one strand; a
        // connector with no strands gets no knot.
        if (be.previewStrand() == null || holder == null || holder.attachedStrandIds().isEmpty())
            return;

        // The knot sits at the attachment point, pointing out of the open side
        Direction open = be.plateSide().getOpposite();
        SuperByteBuffer knot = CachedBuffers.partialFacing(LoconauticsPartialModels.HOSE_NOZZLE_KNOT,
                be.getBlockState(), Direction.NORTH);
        // The pose stack starts at the block's corner, so the world-space attachment point is made
        // block-local; for a NORTH-facing plate it sits 0.1875 south of centre, at (0.5, 0.5,
        // 0.6875).
        Vec3 attach = be.getAttachmentPoint().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
        HoseDraw.connectorKnot(ps, buffer.getBuffer(RenderType.solid()), knot, attach,
                new Vec3(open.getStepX(), open.getStepY(), open.getStepZ()), light);
    }

    @Override
    public AABB getRenderBoundingBox(HoseConnectorBlockEntity be) {
        // Culls against a 3×3×3 box centred on the block, so the knot and the start of the strand
        // stay drawn near the cell edges.
        return new AABB(be.getBlockPos()).inflate(1.0);
    }
}
