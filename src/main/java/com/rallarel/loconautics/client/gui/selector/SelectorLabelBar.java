package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.foundation.LabelText;
import com.rallarel.loconautics.network.packets.controls.selector.PanelLabelPacket;
import com.simibubi.create.content.trains.station.NoShadowFontWrapper;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The controller-label bar: a centred text box plus the hover rename icon. Clicking
 * the bar or pressing Tab opens it (focuses the box); Tab, Enter or clicking away
 * closes it. {@link #save()} sends a changed label to the server as a
 * {@link PanelLabelPacket}.
 */
public final class SelectorLabelBar {
	/** The rename icon's square size in the sheet. */
	private static final int ICON_SIZE = 9;

	private final Font font;
	private final Consumer<GuiEventListener> focus;
	private final BlockPos panelPos;
	private final PanelSlot slot;
	private final int left;
	private final int top;
	private EditBox box;
	private String initial = "";
	private boolean editing;

	public SelectorLabelBar(Font font, Consumer<GuiEventListener> focus, BlockPos panelPos, PanelSlot slot, int left, int top) {
		this.font = font;
		this.focus = focus;
		this.panelPos = panelPos;
		this.slot = slot;
		this.left = left;
		this.top = top;
	}

	/** Builds the (hidden, unfocused) box seeded with the slot's current label. */
	public EditBox createBox() {
		// With no client level, or with a block entity at panelPos that is not a PanelBlockEntity,
		// the box starts empty.
		Component current =
			Minecraft.getInstance().level != null && Minecraft.getInstance().level.getBlockEntity(panelPos) instanceof PanelBlockEntity pbe
				? pbe.label(slot)
				: null;
		// initial is the baseline that save() compares against, so it must be in the same raw form
		// the box holds.
		initial = current == null ? "" : LabelText.toRaw(current);
		editing = false;
		box = new EditBox(new NoShadowFontWrapper(font), left, top + SelectorPanel.LABEL_Y, SelectorPanel.LABEL_W, 10, Component.empty());
		box.setBordered(false);
		box.setMaxLength(32);
		// Same dark grey as the idle label.
		box.setTextColor(SelectorPanel.LABEL_TEXT_COLOR);
		box.setValue(initial);
		// Stay centred as the text grows/shrinks.
		box.setResponder(raw -> center(font.width(raw)));
		box.setFocused(false);
		// Hidden until start() opens it; start()/stop() drive `visible` from here on.
		box.visible = false;
		center(font.width(initial));
		return box;
	}

	/** Whether the box is open and should receive keystrokes before the menu's hotkeys. */
	public boolean editing() {
		return editing;
	}

	/** Renders the idle/hovered label + the rename icon (the open box draws itself). */
	public void render(GuiGraphics g, int mouseX, int mouseY) {
		boolean over = overBar(mouseX, mouseY);
		// Centre on the current text, the same way center() places the EditBox, so the
		// idle label and the typed text sit on the same line.
		String raw = box.getValue();
		Component shown = raw.isEmpty()
			? Component.translatable("gui.loconautics.selector.label.empty").withStyle(ChatFormatting.DARK_GRAY)
			: LabelText.parse(Component.literal(raw));
		// Capped the same way labelX caps it, so an over-long label cannot push the icon past
		// LABEL_W.
		int width = Math.min(font.width(shown), SelectorPanel.LABEL_W);
		int x = labelX(width);
		// While editing, the open box draws the text itself, and the icon and tooltip are skipped
		// too.
		if (!editing) g.drawString(font, shown, x, top + SelectorPanel.LABEL_Y + 1, SelectorPanel.LABEL_TEXT_COLOR, false);
		if (editing) return;
		// The icon goes 5px after the text but is clamped to stay 4px inside the panel's right
		// edge: left + 339 - 9 - 4 = left + 326.
		SelectorPanel.blitRename(g, Math.min(x + width + 5, left + SelectorPanel.PANEL_W - ICON_SIZE - 4), top + SelectorPanel.LABEL_Y, over);
		if (!over) return;
		g.renderComponentTooltip(font, List.of(
			Component.translatable("gui.loconautics.selector.label"),
			Component.translatable("gui.loconautics.selector.label.hint").withStyle(ChatFormatting.GRAY)
		), mouseX, mouseY);
	}

	/**
	 * Left edge of the bar's text (and the EditBox): the whole cluster - label
	 * (capped at {@link SelectorPanel#LABEL_W}) + 5px gap + rename icon - is centred
	 * on the panel's horizontal midpoint.
	 */
	private int labelX(int textWidth) {
		// Example: a 100px text gives left + 169 - (100 + 9 + 5) / 2 = left + 112, and any text of
		// 200px or more gives left + 62.
		return left + SelectorPanel.PANEL_W / 2 - (Math.min(textWidth, SelectorPanel.LABEL_W) + ICON_SIZE + 5) / 2;
	}

	/** Centres the box on the bar midpoint for a text pixel width - see {@link #labelX}. */
	private void center(int textWidth) {
		box.setX(labelX(textWidth));
	}

	/** Opens the box when the bar is left-clicked, closes it on an outside click; false otherwise. */
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		boolean onBar = overBar(mouseX, mouseY);
		// Only a left click opens the box; other buttons on the idle bar fall through unconsumed.
		if (onBar && !editing && button == 0) {
			start();
			return true;
		}
		// An outside click closes the box but still returns false, so that click also reaches
		// whatever lies under it.
		if (!onBar && editing) stop();
		return false;
	}

	/** Tab opens (idle) / closes (editing); Enter/keypad-Enter closes. True if consumed. */
	public boolean keyPressed(int keyCode) {
		if (keyCode == GLFW.GLFW_KEY_TAB) {
			if (editing) stop(); else start();
			return true;
		}
		if (editing && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
			stop();
			return true;
		}
		return false;
	}

	/** Feeds an open box any keystroke except Escape (which belongs to the menu). */
	public boolean typing(int keyCode, int scanCode, int modifiers) {
		// Escape is left unconsumed and does not close the box here.
		if (!editing || keyCode == GLFW.GLFW_KEY_ESCAPE) return false;
		box.keyPressed(keyCode, scanCode, modifiers);
		return true;
	}

	/** Persists the label when it actually changed since the box was created. */
	public void save() {
		// box is null until createBox() runs. Comparing raw text means retyping the original label
		// sends nothing. The slot is sent as its ordinal, so reordering PanelSlot changes what is
		// sent.
		if (box != null && !box.getValue().equals(initial)) {
			PacketDistributor.sendToServer(new PanelLabelPacket(panelPos, slot.ordinal(), box.getValue()));
		}
	}

	/** Whether the pointer is over the label bar. */
	private boolean overBar(double mouseX, double mouseY) {
		// The hit area spans the full panel width, not just the text, and LABEL_BAR_H px down from
		// the panel top.
		return mouseX >= left && mouseX < left + SelectorPanel.PANEL_W
			&& mouseY >= top && mouseY < top + SelectorPanel.LABEL_BAR_H;
	}

	/**
	 * Moving the cursor to the end first and then setting the highlight to 0 selects the whole
	 * label, so typing replaces it. In the reverse order the move would drop the selection.
	 */
	private void start() {
		editing = true;
		box.visible = true;
		box.setFocused(true);
		// Passes the box to the focus callback; stop() passes null to clear it.
		focus.accept(box);
		box.moveCursorToEnd(false);
		box.setHighlightPos(0);
	}

	/**
	 * Closing sends nothing; save() must still be called to persist the label.
	 */
	private void stop() {
		editing = false;
		box.visible = false;
		box.setFocused(false);
		focus.accept(null);
	}
}
