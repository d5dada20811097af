/*
 * Arrow button for stepping through styles. It keeps Create's IconButton behaviour but draws
 * SelectorPanel's arrow sprite, chosen by direction and hover, instead of an icon.
 */
package com.rallarel.loconautics.client.gui.selector;

import com.simibubi.create.foundation.gui.widget.IconButton;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The small "<" / ">" arrow that steps the part style back or forward, drawn from the selector
 * panel sheet. It has no icon: the glyph is part of the arrow sprite.
 */
public class SelectorArrowButton extends IconButton {

	private final boolean next;

	/** @param next true for the ">" arrow, false for "<" */
	public SelectorArrowButton(int x, int y, boolean next) {
		// No icon is passed, and doRender below never reads one.
		super(x, y, SelectorPanel.ARROW_SIZE, SelectorPanel.ARROW_SIZE, null);
		this.next = next;
	}

	@Override
	public void doRender(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		if (!visible) return;
		// Hover is worked out again each frame before drawing, so the sprite switches to its hover
		// face as the mouse moves.
		isHovered = isMouseOver(mouseX, mouseY);
		SelectorPanel.blitArrow(graphics, getX(), getY(), next, isHovered);
	}
}
