// Stand-in for Create: com.simibubi.create.content.contraptions.actors.roller.RollerRenderer.
package com.simibubi.create.content.contraptions.actors.roller;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Draws a roller's frame and its drum below it, turned to the side it faces. */
public class RollerRenderer extends SmartBlockEntityRenderer<RollerBlockEntity> {
    public RollerRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(RollerBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light,
                              int overlay) {
        super.renderSafe(be, partialTicks, ms, buffer, light, overlay);
        BlockState state = be.getBlockState();
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        CachedBuffers.partial(AllPartialModels.ROLLER_FRAME, state)
            .center()
            .rotateYDegrees(180 - facing.toYRot())
            .uncenter()
            .light(light)
            .renderInto(ms, buffer.getBuffer(RenderType.cutoutMipped()));
        // The drum is drawn still here; Create's renderer turns it by the block entity's animated
        // speed.
        CachedBuffers.partial(AllPartialModels.ROLLER_WHEEL, state)
            .translate(0, -.25f, 0)
            .center()
            .rotateYDegrees(180 - facing.toYRot())
            .uncenter()
            .light(light)
            .renderInto(ms, buffer.getBuffer(RenderType.cutoutMipped()));
    }
}
