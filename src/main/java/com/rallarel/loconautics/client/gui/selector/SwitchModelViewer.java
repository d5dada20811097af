package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.content.controls.panel.PanelGlass;
import com.rallarel.loconautics.content.controls.panel.PanelGlassRenderer;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPartRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The menu's 3D preview of the configured panel switch, used both in the panel
 * viewer ({@link #draw}) and for the swap menu's icons ({@link #renderSwitchIcon}).
 */
public class SwitchModelViewer extends BodyColorModelViewer {
	/** Shared instance for icon rendering. */
	private static final SwitchModelViewer ICON = new SwitchModelViewer();

	/** Fixed knob fraction shown in the preview. */
	private static final float PREVIEW_FRACTION = 0.5f;

	/** Glow strength used for the preview (full). */
	private static final float PREVIEW_GLOW = 1.0f;

	@Override
	protected float iconDrop() {
		return 0.05f;
	}

	@Override
	protected void draw(PoseStack pose, MultiBufferSource buffers) {
		// A fixed half-way knob at full brightness, so the preview looks the same whatever the
		// world lighting.
		SwitchPartRenderer.render(PREVIEW_FRACTION, pose, buffers, LightTexture.FULL_BRIGHT, state, body, color, style, options, PREVIEW_GLOW);
	}

	@Override
	protected void drawGlass(PoseStack pose, MultiBufferSource buffers) {
		// The glass option adds a slim glass cover; without it nothing is drawn.
		PanelGlass glass = PanelStyles.SWITCH.isOn(options, PanelStyles.SWITCH_GLASS) ? PanelGlass.SLIM : null;
		if (glass != null) PanelGlassRenderer.render(glass, 0, pose, buffers, LightTexture.FULL_BRIGHT, state);
	}

	/**
	 * Draws the configured panel switch into the icon box centred at
	 * ({@code cx,cy}) with edge length {@code box}.
	 */
	public static void renderSwitchIcon(GuiGraphics g, BlockState state, int body, int knobColor, int style, int options, int cx, int cy, int box) {
		// Delegates to the shared instance with this call's values.
		ICON.renderIconWith(g, state, body, knobColor, style, options, cx, cy, box);
	}
}
