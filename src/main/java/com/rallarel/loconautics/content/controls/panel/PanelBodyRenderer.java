package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the panel plates and bodies into a caller-supplied {@code PoseStack}/{@code VertexConsumer}.
 *
 * <p>Body texture scrolling is keyed off {@code body}.
 */
public final class PanelBodyRenderer {

    /** Width in texture pixels between neighbouring body frames. */
    public static final int BODY_STRIDE = 14;

    // pixel width of the body texture, used to turn one pixel into a u offset
    private static final int ATLAS_SIZE = 64;

    private PanelBodyRenderer() {
    }

    /**
     * Plates are drawn without texture scrolling.
     */
    public static void renderPlate(PoseStack ms, VertexConsumer buffer, int light, BlockState state) {
        CachedBuffers.partial(LoconauticsPartialModels.PLATE, state)
                .light(light).renderInto(ms, buffer);
    }

    public static void renderSlimPlate(PoseStack ms, VertexConsumer buffer, int light, BlockState state) {
        CachedBuffers.partial(LoconauticsPartialModels.SLIM_PLATE, state)
                .light(light).renderInto(ms, buffer);
    }

    public static void renderBody(PoseStack ms, VertexConsumer buffer, int light, BlockState state, int body) {
        renderShell(LoconauticsPartialModels.BODY, LoconauticsSpriteShifts.BODY, ms, buffer, light, state, body);
    }

    public static void renderSlimBody(PoseStack ms, VertexConsumer buffer, int light, BlockState state, int body) {
        renderShell(LoconauticsPartialModels.SLIM_BODY, LoconauticsSpriteShifts.SLIM_BODY,
                ms, buffer, light, state, body);
    }

    public static void renderBigBody(PoseStack ms, VertexConsumer buffer, int light, BlockState state, int body) {
        renderShell(LoconauticsPartialModels.BIG_BODY, LoconauticsSpriteShifts.BIG_BODY,
                ms, buffer, light, state, body);
    }

    private static void renderShell(PartialModel model, SpriteShiftEntry shift, PoseStack ms,
                                    VertexConsumer buffer, int light, BlockState state, int body) {
        // the stride comes from the destination sprite's own u-range
        TextureAtlasSprite sheet = shift.getTarget();
        // Converts the sprite's u span into the u width of one of its 64 pixels. For example, a
        // span of 0.0625 gives about 0.000977 per pixel, or about 0.0137 per 14-pixel frame.
        float pixelU = (sheet.getU1() - sheet.getU0()) / ATLAS_SIZE;
        // scroll to one of four frames, offset by one from the body index
        CachedBuffers.partial(model, state)
                .light(light)
                .shiftUVScrolling(shift, pixelU * BODY_STRIDE * ((body + 1) % 4), 0)
                .renderInto(ms, buffer);
    }
}
