package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.gui.gauge.GaugePartColumn;
import com.simibubi.create.foundation.gui.AllIcons;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared panel chrome and layout constants for the controller configuration GUIs:
 * the sprite blits from the panel sheet, plus the viewer, slot-column and style-dot
 * helpers. All coordinates are panel-relative px.
 */
public final class SelectorPanel {
	// --- Panel body ---

	public static final int PANEL_W = 339;
	public static final int PANEL_H = 193;

	// --- Label bar (top, centred on the panel) ---

	/** Label top edge; the text renders 1px below this. */
	public static final int LABEL_Y = 3;
	/** Maximum label width. */
	public static final int LABEL_W = 200;
	/** Height of the label bar's hover/click area. */
	public static final int LABEL_BAR_H = 15;
	/** Label text colour (dark grey). */
	public static final int LABEL_TEXT_COLOR = 0xFF404040;

	// --- Viewer window (square) ---

	/** Top-left of the square 3D viewer window. */
	public static final int VIEW_X = 34;
	public static final int VIEW_Y = 43;
	/** Square viewer size in px (the window is VIEW_SIZE x VIEW_SIZE). */
	public static final int VIEW_SIZE = 92;

	// --- Bottom button row ---

	public static final int TOGGLE_Y = 169;
	public static final int INVERT_X = 5;
	public static final int INVERT_Y = 169;
	/** First square style-option button; subsequent buttons step to the right. */
	public static final int OPTION_X = 27;
	public static final int OPTION_Y = 169;
	/** Horizontal pitch between option buttons (18px button + 4px gap). */
	public static final int OPTION_STEP = 22;
	/** Confirm button, sized as {@link #BUTTON_SIZE}. */
	public static final int CONFIRM_X = 314;
	public static final int CONFIRM_Y = 169;

	// --- Style scroller ---

	/** Size of the drawn scroller arrow glyph. */
	public static final int ARROW_SIZE = 10;
	/** Top edge of the scroller arrows. */
	public static final int STYLE_ARROW_Y = 84;
	/** X of the prev/next arrows, either side of the viewer. */
	public static final int STYLE_PREV_X = 20;
	public static final int STYLE_NEXT_X = 130;
	/** Top edge of the style-index dots, below the viewer. */
	public static final int STYLE_DOTS_Y = 142;

	// --- Signal / metric row ---

	/** Top-left of the signal/metric row frame. */
	public static final int ROW_X = 151;
	public static final int ROW_Y = 23;
	/** Signal-row text geometry: left edge, width and baseline. */
	public static final int SIGNAL_TEXT_X = 157;
	public static final int SIGNAL_TEXT_W = 118;
	public static final int SIGNAL_TEXT_Y = 34;
	public static final int SIGNAL_TEXT_COLOR = 0xFFFFFFFF;
	/** Metric content area inside the metric row frame. */
	public static final int METRIC_X = 157;
	public static final int METRIC_Y = 29;
	public static final int METRIC_W = 160;

	// --- Slot strips (left edges) ---

	public static final int SOLO_STRIP_X = 217;
	public static final int LEFT_STRIP_X = 185;
	public static final int RIGHT_STRIP_X = 249;
	public static final int TRIPLE_LEFT_STRIP_X = 165;
	public static final int TRIPLE_MID_STRIP_X = 213;
	public static final int TRIPLE_RIGHT_STRIP_X = 261;

	public static final int BUTTON_SIZE = 18;

	// --- Sprite sheet (sheet coords, 512x256) ---

	private static final ResourceLocation TEXTURE = LoconauticsConstants.id("textures/gui/selector/panel.png");
	private static final int SHEET_W = 512;
	private static final int SHEET_H = 256;
	private static final int BUTTON_U = 352;
	private static final int BUTTON_HOVER_U = 376;
	private static final int BUTTON_V = 4;
	/** Green (active) button face. */
	private static final int GREEN_BUTTON_U = 420;
	private static final int GREEN_BUTTON_V = 28;
	/** Scroller arrow frame; the hover frame sits {@link #ARROW_HOVER_OFFSET} px right. */
	private static final int ARROW_U = 352;
	private static final int ARROW_V = 150;
	private static final int ARROW_HOVER_OFFSET = 12;
	/** The "prev" arrow glyph; "next" is drawn mirrored from it. */
	private static final int ARROW_GLYPH_U = 376;
	public static final int ROW_W = 172;
	public static final int ROW_H = 30;
	private static final int SIGNAL_ROW_U = 340;
	private static final int SIGNAL_ROW_V = 166;
	private static final int GAUGE_ROW_U = 340;
	private static final int GAUGE_ROW_V = 198;
	private static final int RENAME_U = 442;
	private static final int RENAME_HOVER_U = 457;
	private static final int RENAME_V = 4;
	private static final int RENAME_SIZE = 9;
	private static final int STRIP_U = 352;
	private static final int STRIP_V = 64;
	public static final int STRIP_W = 40;
	public static final int STRIP_H = 82;
	public static final int STRIP_Y = 72;

	// --- Slot column geometry ---

	/** Slot centre x relative to the strip's left edge. */
	private static final int SLOT_CENTER_X = 20;
	private static final int TOP_SLOT_Y = 86;
	private static final int MID_SLOT_Y = 112;
	private static final int BOTTOM_SLOT_Y = 138;

	/** How far the viewer's corner overlays reach past the window edge. */
	private static final int CORNER_OVERHANG = 1;
	private static final int DOT_SIZE = 4;
	public static final int DOT_STEP = 8;
	/** Height of the style dots' hit band. */
	private static final int DOT_HIT_HEIGHT = 10;

	/** Z-lift so the viewer overlays draw above the 3D preview model. */
	public static final int OVERLAY_Z_ABOVE_PREVIEW_MODEL = 800;

	private SelectorPanel() {}

	// --- Static drawing (absolute position derived from the screen's (left, top)) ---

	/** Draws the panel body at ({@code left}, {@code top}) from the sheet's top-left, 1:1. */
	public static void blitPanel(GuiGraphics g, int left, int top) {
		// The body is copied 1:1 from sheet (0,0), so every other sprite lives at U 340 or beyond,
		// to the right of the 339px body.
		g.blit(TEXTURE, left, top, 0.0F, 0.0F, PANEL_W, PANEL_H, SHEET_W, SHEET_H);
	}

	/** Draws the slot strip whose left edge is at panel-local {@code stripX} and top is {@link #STRIP_Y}. */
	public static void blitStrip(GuiGraphics g, int left, int top, int stripX) {
		g.blit(TEXTURE, left + stripX, top + STRIP_Y, STRIP_U, STRIP_V, STRIP_W, STRIP_H, SHEET_W, SHEET_H);
	}

	/** Draws a button face: green when active and not hovered, otherwise the normal or hover face. */
	public static void blitButton(GuiGraphics g, int x, int y, boolean hovered, boolean active) {
		// A hovered active button shows the hover face, not the green one.
		if (active && !hovered) {
			g.blit(TEXTURE, x, y, GREEN_BUTTON_U, GREEN_BUTTON_V, BUTTON_SIZE, BUTTON_SIZE, SHEET_W, SHEET_H);
			return;
		}
		g.blit(TEXTURE, x, y, hovered ? BUTTON_HOVER_U : BUTTON_U, BUTTON_V, BUTTON_SIZE, BUTTON_SIZE, SHEET_W, SHEET_H);
	}

	/** Draws a scroller arrow ({@link #ARROW_SIZE} px square) at {@code (x, y)}: "<" prev or
	 *  ">" next, in its hover state when hovered. */
	public static void blitArrow(GuiGraphics g, int x, int y, boolean next, boolean hovered) {
		// The hover offset shifts both the frame and the glyph.
		int offset = hovered ? ARROW_HOVER_OFFSET : 0;
		g.blit(TEXTURE, x, y, ARROW_U + offset, ARROW_V, ARROW_SIZE, ARROW_SIZE, SHEET_W, SHEET_H);
		int glyphU = ARROW_GLYPH_U + offset;
		if (!next) {
			g.blit(TEXTURE, x, y, glyphU, ARROW_V, ARROW_SIZE, ARROW_SIZE, SHEET_W, SHEET_H);
			return;
		}
		// The next glyph is the prev glyph mirrored: sample from its right edge with a negative width.
		g.blit(TEXTURE, x, y, ARROW_SIZE, ARROW_SIZE, glyphU + ARROW_SIZE, ARROW_V, -ARROW_SIZE, ARROW_SIZE, SHEET_W, SHEET_H);
	}

	/** Draws the signal row frame. */
	public static void blitSignalRow(GuiGraphics g, int left, int top) {
		g.blit(TEXTURE, left + ROW_X, top + ROW_Y, SIGNAL_ROW_U, SIGNAL_ROW_V, ROW_W, ROW_H, SHEET_W, SHEET_H);
	}

	/** Draws the rename icon at ({@code x}, {@code y}), in its hover variant while hovered. */
	public static void blitRename(GuiGraphics g, int x, int y, boolean hovered) {
		g.blit(TEXTURE, x, y, hovered ? RENAME_HOVER_U : RENAME_U, RENAME_V, RENAME_SIZE, RENAME_SIZE, SHEET_W, SHEET_H);
	}

	/** Draws the gauge metric row frame. */
	public static void blitMetricRow(GuiGraphics g, int left, int top) {
		g.blit(TEXTURE, left + ROW_X, top + ROW_Y, GAUGE_ROW_U, GAUGE_ROW_V, ROW_W, ROW_H, SHEET_W, SHEET_H);
	}

	/**
	 * Builds a {@link GaugePartColumn} at its fixed slot position: x-centred on the
	 * strip at panel-local {@code stripX}, with the fixed top/mid/bottom slot rows.
	 */
	public static GaugePartColumn column(int left, int top, int stripX, int count, GaugePartColumn.SlotRenderer slotRenderer) {
		// Slot x is the strip centre, e.g. SOLO_STRIP_X 217 gives left + 237.
		return new GaugePartColumn(left + stripX + SLOT_CENTER_X, top + TOP_SLOT_Y, top + MID_SLOT_Y, top + BOTTOM_SLOT_Y, count, 0, slotRenderer);
	}

	/**
	 * Renders {@code viewer} into the fixed-size window at ({@code left+VIEW_X},
	 * {@code top+VIEW_Y}).
	 */
	public static void renderViewer(GuiGraphics g, PartModelViewer viewer, int left, int top) {
		viewer.render(g, left + VIEW_X, top + VIEW_Y, VIEW_SIZE, VIEW_SIZE);
	}

	/**
	 * The viewer's corner overlays, lifted above the 3D part: the
	 * {@link AllIcons#I_REFRESH} reset icon bottom-left and the zoom level bottom-right.
	 */
	public static void renderViewerOverlay(GuiGraphics g, Font font, PartModelViewer viewer, int left, int top) {
		// Must stay paired with the popPose below, or the z-lift applies to everything drawn
		// afterwards.
		g.pose().pushPose();
		g.pose().translate(0.0F, 0.0F, OVERLAY_Z_ABOVE_PREVIEW_MODEL);

		AllIcons.I_REFRESH.render(g, resetIconX(left), resetIconY(top));

		int zoom = viewer.zoom();
		// Positive zoom gets an explicit "+". Zero prints "0", and negative values carry their own
		// "-".
		String zoomText = (zoom > 0 ? "+" + zoom : String.valueOf(zoom));
		// Centred horizontally at left + 119 (34 + 92 + 1 - 8), with the text centred about 6px
		// above the overlay's bottom edge at top + 136.
		g.drawCenteredString(font, zoomText, left + VIEW_X + VIEW_SIZE + CORNER_OVERHANG - 8, cornerBottom(top) - 6 - font.lineHeight / 2, 0xFFD0D0D8);
		g.pose().popPose();
	}

	/** Shows the part tooltip (name + scroll hint) while the column is hovered. */
	public static void renderColumnTooltip(GuiGraphics g, Font font, GaugePartColumn column, String labelKey, int mouseX, int mouseY) {
		if (!column.hovered(mouseX, mouseY)) return;
		g.renderComponentTooltip(font, List.of(
			Component.translatable(labelKey),
			Component.translatable("gui.loconautics.selector.scroll_hint").withStyle(ChatFormatting.DARK_GRAY)
		), mouseX, mouseY);
	}

	/** Draws one indicator per style, centred under the viewer:
	 *  bright = selected, mid = hovered, dim = rest. */
	public static void renderStyleDots(GuiGraphics g, int left, int top, int count, int selected, int hovered) {
		// dotsLeft is the start of a count * 8 px band, and the +2 centres each 4px dot in its 8px
		// cell. With 3 dots the band starts at left + 34 + 34 = left + 68 and the first dot at
		// left + 70.
		int x0 = dotsLeft(left, count) + 2;
		int y = top + STYLE_DOTS_Y;
		for (int i = 0; i < count; i++) {
			int color = i == selected ? 0xFFFFFFFF : i == hovered ? 0xFFB0B0C0 : 0xFF5A5A68;
			int x = x0 + i * DOT_STEP;
			// Two overlapping fills give each dot clipped corners.
			g.fill(x + 1, y, x + DOT_SIZE - 1, y + DOT_SIZE, color);
			g.fill(x, y + 1, x + DOT_SIZE, y + DOT_SIZE - 1, color);
		}
	}

	/** The style dot under a mouse position (by its row band, not exact pixel), or -1. */
	public static int styleDotAt(int left, int top, int count, double mouseX, double mouseY) {
		// The hit band starts 3px above the dots and is 10px tall (top + 139 to top + 148), which
		// gives slack around the 4px dots.
		if (mouseY < top + STYLE_DOTS_Y - 3 || mouseY >= top + STYLE_DOTS_Y - 3 + DOT_HIT_HEIGHT) return -1;
		double offset = mouseX - dotsLeft(left, count);
		// Each dot owns its whole 8px cell, gaps included. With count 0 nothing matches.
		if (offset < 0 || offset >= count * DOT_STEP) return -1;
		return (int) (offset / DOT_STEP);
	}

	private static int dotsLeft(int left, int count) {
		// Uses integer division. With more than 11 dots the band is wider than the viewer and
		// starts left of it.
		return left + VIEW_X + (VIEW_SIZE - count * DOT_STEP) / 2;
	}

	/** A left-click on the reset icon's 16px hit box recentres the viewer (via
	 *  {@link PartModelViewer#resetView()}). True when consumed. */
	public static boolean clickedReset(PartModelViewer viewer, int left, int top, double mouseX, double mouseY, int button) {
		// Only the left button resets the view.
		if (button != 0) return false;
		int x = resetIconX(left);
		int y = resetIconY(top);
		// A 16px square from the icon's top-left, which with these constants spans left + 33..48
		// and top + 120..135.
		if (mouseX < x || mouseX >= x + 16 || mouseY < y || mouseY >= y + 16) return false;
		viewer.resetView();
		return true;
	}

	private static int resetIconX(int left) {
		// One px left of the viewer edge, matching CORNER_OVERHANG.
		return left + VIEW_X - CORNER_OVERHANG;
	}

	private static int cornerBottom(int top) {
		return top + VIEW_Y + VIEW_SIZE + CORNER_OVERHANG;
	}

	private static int resetIconY(int top) {
		// The icon's bottom lines up with the overlay's bottom edge, which sits 1px below the
		// viewer.
		return cornerBottom(top) - 16;
	}
}
