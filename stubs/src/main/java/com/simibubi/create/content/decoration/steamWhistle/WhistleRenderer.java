// Stand-in for Create: com.simibubi.create.content.decoration.steamWhistle.WhistleRenderer.
package com.simibubi.create.content.decoration.steamWhistle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Draws a whistle's mouth for its size, turned to the side it faces. */
public class WhistleRenderer extends SafeBlockEntityRenderer<WhistleBlockEntity> {
    public WhistleRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(WhistleBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light,
                              int overlay) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof WhistleBlock))
            return;
        PartialModel mouth = switch (state.getValue(WhistleBlock.SIZE)) {
            case LARGE -> AllPartialModels.WHISTLE_MOUTH_LARGE;
            case MEDIUM -> AllPartialModels.WHISTLE_MOUTH_MEDIUM;
            case SMALL -> AllPartialModels.WHISTLE_MOUTH_SMALL;
        };
        Direction facing = state.getValue(WhistleBlock.FACING);
        // In this stub the mouth is always drawn at rest; Create's renderer moves the mouth while
        // the whistle sounds.
        CachedBuffers.partial(mouth, state)
            .center()
            .rotateYDegrees(180 - facing.toYRot())
            .uncenter()
            .light(light)
            .renderInto(ms, buffer.getBuffer(RenderType.cutoutMipped()));
    }
}
