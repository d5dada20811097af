package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.content.controls.panelvalve.ValvePartRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The menu's 3D preview of the configured valve, used both in the panel viewer
 * and for the swap-menu icons. The wheel colour is set via {@link #setWheelColor}
 * before drawing.
 */
public class ValveModelViewer extends PartModelViewer {
	/**
	 * One shared instance, so renderValveIcon must set both the state and the wheel colour before
	 * each draw, or the previous icon's values would remain.
	 */
	private static final ValveModelViewer ICON = new ValveModelViewer();
	/**
	 * Stays 0 until setWheelColor is called.
	 */
	private int wheelColor;

	public void setWheelColor(int wheelColor) {
		this.wheelColor = wheelColor;
	}

	@Override
	protected float iconDrop() {
		return 0.135f;
	}

	@Override
	protected float iconScale() {
		return 0.9f;
	}

	@Override
	protected void draw(PoseStack pose, MultiBufferSource buffers) {
		// Always drawn at full brightness, independent of world lighting.
		ValvePartRenderer.render(0, pose, buffers, LightTexture.FULL_BRIGHT, state, wheelColor);
	}

	/**
	 * Draws the configured valve into the icon box centred at ({@code cx,cy}) with
	 * edge {@code box}, tinted by {@code wheelColor}.
	 */
	public static void renderValveIcon(GuiGraphics g, BlockState state, int wheelColor, int cx, int cy, int box) {
		ICON.setState(state);
		ICON.setWheelColor(wheelColor);
		ICON.renderIcon(g, cx, cy, box);
	}
}
