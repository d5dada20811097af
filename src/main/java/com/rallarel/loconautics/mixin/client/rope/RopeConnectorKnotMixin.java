/*
 * Adds drawing at the end of Simulated's rope connector renderer. It first draws a hose preview
 * strand when the block entity implements PreviewStrandHolder and has both a preview and a level.
 * It then reads the attached strand ids of the SteelCableHolderBehaviour and sorts them into hoses
 * and cables. At most one knot of each kind is drawn through drawKnot. drawKnot orients a cached
 * partial model from the connector's FACING and axis flag and shifts it to the visual attachment
 * point.
 */
package com.rallarel.loconautics.mixin.client.rope;

import com.rallarel.loconautics.client.HoseStrandDraw;
import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.ponder.HosePreviewStrands;
import com.rallarel.loconautics.common.PreviewStrandHolder;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlock;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorRenderer;

import java.util.UUID;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the steel cable and hose knots on Simulated's rope connector, plus any hose preview strand, using the connector's
 * own orientation and visual attachment point.
 */
@Mixin(value = RopeConnectorRenderer.class, remap = false)
public abstract class RopeConnectorKnotMixin {

    @Inject(method = "renderSafe", at = @At("RETURN"))
    private void loconautics$renderSteelCableKnot(final RopeConnectorBlockEntity be, final float partialTicks,
                                                  final PoseStack ms, final MultiBufferSource buffer,
                                                  final int light, final int overlay, final CallbackInfo ci) {

        // The preview is drawn before the holder check, so it can appear on a connector that has
        // no behaviour or no attached strands.
        if (be instanceof PreviewStrandHolder previewHolder && previewHolder.previewStrand() != null && be.getLevel() != null) {
            HoseStrandDraw.draw(ms, buffer, be.getLevel(), be.getBlockPos(), be.getBlockState(),
                    previewHolder.previewStrand());
        }

        final SteelCableHolderBehaviour holder = be.getBehaviour(SteelCableHolderBehaviour.TYPE);

        // With no behaviour or no attached ids, no knots are drawn.
        if (holder == null || holder.attachedStrandIds().isEmpty()) {
            return;
        }

        boolean hasCable = false;
        boolean hasHose = false;

        // Any id that is neither in the client's HOSE_LINK strand map nor a preview counts as
        // cable, including an id the client has not received yet. A connector holding one of each
        // kind gets both knots.
        for (final UUID strandId : holder.attachedStrandIds()) {
            // Preview strands count as hoses too.
            if (StrandKind.HOSE_LINK.clientStrands().get(strandId) != null || HosePreviewStrands.isPreview(strandId)) {
                hasHose = true;
            } else {
                hasCable = true;
            }
        }

        if (hasCable) {
            drawKnot(LoconauticsPartialModels.STEEL_CABLE_CONNECTOR_KNOT, be, ms, buffer, light);
        }

        if (hasHose) {
            drawKnot(LoconauticsPartialModels.HOSE_CONNECTOR_KNOT, be, ms, buffer, light);
        }

    }

    @Unique
    private static void drawKnot(final PartialModel model, final RopeConnectorBlockEntity be, final PoseStack ms,
                                 final MultiBufferSource buffer, final int light) {

        // The partial is fetched facing NORTH against the default rope block state, so all real
        // orientation comes from the rotations below.
        final SuperByteBuffer knot = CachedBuffers.partialFacing(model, AllBlocks.ROPE.getDefaultState(), Direction.NORTH);
        final BlockPos pos = be.getBlockPos();
        final BlockState state = be.getBlockState();
        final Direction facing = state.getValue(RopeConnectorBlock.FACING);
        final boolean alongFirst = state.getValue(RopeConnectorBlock.AXIS_ALONG_FIRST_COORDINATE);
        // zRotLast is 90 when exactly one of alongFirst and a Z-axis facing holds. For example,
        // facing NORTH gives 90 with alongFirst false and 0 with alongFirst true.
        final float zRotLast = alongFirst ^ facing.getAxis() == Direction.Axis.Z ? 90 : 0;
        // horizontalAngle supplies the base heading. Vertical facings add 90 only when alongFirst
        // is false.
        final float yRot = AngleHelper.horizontalAngle(facing) + (!alongFirst && facing.getAxis() == Direction.Axis.Y ? 90 : 0);
        // UP maps to a 270 degree tilt and DOWN to 90 about the south axis, while horizontal
        // facings get no tilt.
        final float zRot = facing == Direction.UP ? 270 : facing == Direction.DOWN ? 90 : 0;

        // The offset from the block centre to the visual attachment point is applied first. The
        // rotations then follow in the listed order: tilt, yaw, the last spin about south, and a
        // fixed quarter turn about up. Degrees become radians as deg/180*π, so 270 becomes 1.5π.
        knot.light(light).translate(be.getVisualAttachmentPoint(pos, state).subtract(pos.getCenter()))
                .rotateCentered((float) (zRot / 180F * Math.PI), Direction.SOUTH)
                .rotateCentered((float) (yRot / 180F * Math.PI), Direction.UP)
                .rotateCentered((float) (zRotLast / 180F * Math.PI), Direction.SOUTH)
                .rotateCentered((float) (Math.PI / 2), Direction.UP)
                .renderInto(ms, buffer.getBuffer(RenderType.solid()));

    }

}
