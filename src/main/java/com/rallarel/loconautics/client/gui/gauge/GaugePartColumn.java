package com.rallarel.loconautics.client.gui.gauge;

import com.rallarel.loconautics.foundation.ui.PoseScissor;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * A scrolling parts column: the selected slot in the middle with its wrapped neighbours above and
 * below, easing between rows when scrolled or when a neighbour is clicked.
 */
public class GaugePartColumn {

    public interface SlotRenderer {
        void render(GuiGraphics g, int index, int cx, int cy, int box);
    }

    private static final int TOP_BOTTOM_SIZE = 22;
    private static final int CENTER_SIZE = 24;
    /** Duration of the ease between rows. */
    private static final float SCROLL_MILLIS = 140f;

    private final int centerX;
    private final int topY;
    private final int midY;
    private final int bottomY;
    private final int count;
    private final int slotInset;
    private final SlotRenderer slotRenderer;

    private int selected;

    /** Row offset the current ease starts from, relative to the selected slot. */
    private float scrollFrom;
    private long scrollStart;

    public GaugePartColumn(int centerX, int topY, int midY, int bottomY,
                           int count, int slotInset, SlotRenderer slotRenderer) {
        this.centerX = centerX;
        this.topY = topY;
        this.midY = midY;
        this.bottomY = bottomY;
        this.count = count;
        this.slotInset = slotInset;
        this.slotRenderer = slotRenderer;
    }

    public int selected() {
        return selected;
    }

    public void setSelected(int row) {
        // The double modulo maps negative rows into 0..count-1; with count 5, row -1 becomes 4.
        // count must be above zero, since zero throws ArithmeticException.
        this.selected = ((row % count) + count) % count;
    }

    private int wrapped(int offset) {
        return ((selected + offset) % count + count) % count;
    }

    private void step(int steps) {
        //a step during a running ease adds to the remaining offset instead of restarting from zero
        scrollFrom = Mth.clamp(scrollOffset() + steps, -1.5f, 1.5f);
        scrollStart = Util.getMillis();
        // The selection changes at once. Only the drawing lags, easing from scrollFrom back to
        // zero.
        selected = wrapped(steps);
    }

    private float scrollOffset() {
        // t runs from 0 to 1 over 140 ms. At 70 ms, t = 0.5, eased = 0.875 and the offset is
        // scrollFrom × 0.125. Once t reaches 1 the offset is exactly zero.
        float t = Mth.clamp((Util.getMillis() - scrollStart) / SCROLL_MILLIS, 0f, 1f);
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);//ease-out cubic
        return scrollFrom * (1f - eased);
    }

    /**
     * Negative positions scale by the upper gap and positive ones by the lower gap, so ±1 lands on
     * topY and bottomY even when the gaps differ.
     */
    private int slotY(float position) {
        return Math.round(position < 0
            ? midY + position * (midY - topY)
            : midY + position * (bottomY - midY));
    }

    public void render(GuiGraphics g) {
        float scroll = scrollOffset();
        // At rest, only the three fixed slots are drawn, with no scissor.
        if (scroll == 0f) {
            slotRenderer.render(g, wrapped(-1), centerX, topY, 14 - slotInset * 2);
            slotRenderer.render(g, selected, centerX, midY, 18 - slotInset * 2);
            slotRenderer.render(g, wrapped(1), centerX, bottomY, 14 - slotInset * 2);
        } else {
            int half = 12;
            // The box is CENTER_SIZE wide and reaches half a TOP_BOTTOM_SIZE past the outer slots,
            // clipping slots as they slide in and out.
            PoseScissor.enable(g, centerX - half, topY - 11, centerX + half, bottomY + 11);
            for (int offset = -2; offset <= 2; offset++) {
                float position = offset + scroll;
                if (Math.abs(position) > 1.6f) {//too far from the centre to show
                    continue;
                }
                // The size falls from 18 at the centre to 14 one row out, then stays at 14. The
                // inset is removed on both sides.
                float size = Mth.lerp(Math.min(1f, Math.abs(position)),
                    18f, 14f) - slotInset * 2;
                slotRenderer.render(g, wrapped(offset), centerX,
                    slotY(position), Math.round(size));
            }
            g.disableScissor();
        }
    }

    public boolean hovered(double mouseX, double mouseY) {
        return insideColumn(mouseX, mouseY);
    }

    /** The column's own box, reaching from the top slot's upper edge to the bottom slot's lower edge. */
    private boolean insideColumn(double mouseX, double mouseY) {
        double half = CENTER_SIZE / 2.0;
        double top = topY - TOP_BOTTOM_SIZE / 2.0;
        double bottom = bottomY + TOP_BOTTOM_SIZE / 2.0;
        return mouseX >= centerX - half && mouseX < centerX + half && mouseY >= top && mouseY < bottom;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double deltaY) {
        if (!insideColumn(mouseX, mouseY) || deltaY == 0) {
            return false;
        }
        // A positive deltaY (wheel up) moves to the previous row.
        step(deltaY > 0 ? -1 : 1);
        return true;
    }

    /** Clicking a neighbour scrolls one row toward it; the centre slot only consumes the click.
     * Returns whether the click was consumed. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (hit(mouseX, mouseY, topY, TOP_BOTTOM_SIZE)) {
            step(-1);
            return true;
        }
        if (hit(mouseX, mouseY, bottomY, TOP_BOTTOM_SIZE)) {
            step(1);
            return true;
        }
        // A hit on the centre slot consumes the click without changing the selection.
        return hit(mouseX, mouseY, midY, CENTER_SIZE);
    }

    private boolean hit(double mouseX, double mouseY, int cy, int size) {
        double half = size / 2.0;
        return mouseX >= centerX - half && mouseX < centerX + half && mouseY >= cy - half && mouseY < cy + half;
    }
}
