/*
 * Draws one valve part in two passes: first the fixed base model, then the handle model. The
 * handle is spun about a vertical pivot by the part's angle and retextured to its wheel colour.
 * Colours sit as cells in a grid on one sprite sheet, and the handle's UVs are scrolled by whole
 * cells to reach the colour's column and row.
 */
package com.rallarel.loconautics.content.controls.panelvalve;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/** Valve part renderer. */
public class ValvePartRenderer {
	/** Pivot of the wheel's rotation, in blocks from the base corner. */
	public static final float PIVOT = 4 / 16f;
	/**
	 * Offset between wheel colour cells on the sprite sheet, in pixels; colours run five to a row.
	 */
	public static final int CELL_STRIDE_X = 11;
	public static final int CELL_STRIDE_Y = 7;

	public static void render(float degrees, PoseStack ms, MultiBufferSource buffers, int light, BlockState state,
							  int wheelColor) {
		CachedBuffers.partial(LoconauticsPartialModels.VALVE_BASE, state)
				.light(light)
				.renderInto(ms, buffers.getBuffer(RenderType.cutout()));

		TextureAtlasSprite sheet = LoconauticsSpriteShifts.VALVE.getTarget();
		// One pixel of a 64-pixel-wide sheet, expressed in atlas UV units by dividing the sprite's
		// UV span by 64; the line below does the same for V.
		float pixelU = (sheet.getU1() - sheet.getU0()) / 64f;
		float pixelV = (sheet.getV1() - sheet.getV0()) / 64f;

		ms.pushPose();
		// Moving to the pivot, rotating, and moving back turns the wheel about (4/16, 4/16)
		// instead of about the block corner.
		ms.translate(PIVOT, 0, PIVOT);
		ms.mulPose(Axis.YP.rotationDegrees(-degrees));
		ms.translate(-PIVOT, 0, -PIVOT);
		// Cell choice for colour 7: column 7 % 5 = 2 and row 7 / 5 = 1, so the UVs shift 22 pixels
		// across and 7 pixels down.
		CachedBuffers.partial(LoconauticsPartialModels.VALVE_HANDLE, state)
				.light(light)
				.shiftUVScrolling(LoconauticsSpriteShifts.VALVE, pixelU * CELL_STRIDE_X * (wheelColor % 5),
						pixelV * CELL_STRIDE_Y * (wheelColor / 5))
				.renderInto(ms, buffers.getBuffer(RenderType.cutout()));
		ms.popPose();
	}
}
