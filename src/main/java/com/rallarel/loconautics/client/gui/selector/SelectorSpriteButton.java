/*
 * Square icon button that keeps Create's IconButton behaviour but takes its face from
 * SelectorPanel, chosen by hover and the inherited green flag, and then draws the icon on top.
 */
package com.rallarel.loconautics.client.gui.selector;

import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;

import net.minecraft.client.gui.GuiGraphics;

/**
 * An 18px icon button drawn with the selector panel's own button faces instead of Create's, so it
 * matches the panel chrome. {@link #green} shows the active face.
 */
public class SelectorSpriteButton extends IconButton {

	public SelectorSpriteButton(int x, int y, AllIcons icon) {
		super(x, y, SelectorPanel.BUTTON_SIZE, SelectorPanel.BUTTON_SIZE, icon);
	}

	@Override
	public void doRender(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		if (!visible) return;
		// Hover is refreshed before drawing, so the face follows the current mouse position.
		isHovered = isMouseOver(mouseX, mouseY);
		SelectorPanel.blitButton(graphics, getX(), getY(), isHovered, green);
		// The 16px icon sits centred in the 18px face.
		icon.render(graphics, getX() + 1, getY() + 1);
	}
}
