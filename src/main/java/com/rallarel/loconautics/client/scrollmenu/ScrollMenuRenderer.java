/*
 * Each frame, render takes the handler's current menu, stops when the GUI is hidden or no level is
 * loaded, and reads alpha and scale at the partial tick. It then places the row above the hotbar
 * and hands off to draw. Because draw is public and takes its own position, the same block can
 * also be drawn elsewhere.
 */
package com.rallarel.loconautics.client.scrollmenu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.gui.AllGuiTextures;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;

// Toolbelt-style HUD popup: a single row of three item slots (prev / current
// / next) with the current entry's name above the row, placed above the hotbar.
public final class ScrollMenuRenderer
{
    /**
     * The render method exposed as a HUD layer, so it can be registered with the GUI's layered
     * drawing.
     */
    public static final LayeredDraw.Layer OVERLAY = ScrollMenuRenderer::render;

    // Slot size, gap between slots and the space kept for the name above the row.
    private static final int SLOT = 22;
    private static final int GAP = 4;
    private static final int NAME_GAP = 16;

    private ScrollMenuRenderer()
    {
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker)
    {
        ScrollMenu s = ScrollMenuHandler.current();
        if (s == null)
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.level == null)
            return;

        // Sampling the chasers at the partial tick smooths the fade and scale between client
        // ticks.
        float pt = deltaTracker.getGameTimeDeltaPartialTick(true);
        float alpha = s.alpha.getValue(pt);
        // Skips drawing once a closing menu has almost faded out. The handler clears the menu only
        // after alpha drops below 0.02.
        if (alpha <= 0.01f)
            return;
        float scale = s.scale.getValue(pt);

        int cx = graphics.guiWidth() / 2;
        // Subtracting 59, NAME_GAP, SLOT and adding 6 puts the row top 91 pixels above the bottom
        // edge. For a GUI height of 240, top is 149.
        int top = graphics.guiHeight() - 59 - NAME_GAP - SLOT + 6;
        draw(graphics, s, alpha, scale, cx, top);
    }

    // Three slots (prev / current / next) with the current entry's name above.
    // The whole block scales around the row centre.
    public static void draw(GuiGraphics graphics, ScrollMenu s, float alpha, float scale, int cx, int rowY)
    {
        Minecraft mc = Minecraft.getInstance();
        // rowW is 3 × 22 + 2 × 4 = 74, so startX is cx - 37 and the slots begin at cx - 37, cx -
        // 11 and cx + 15.
        int rowW = SLOT * 3 + GAP * 2;
        int startX = cx - rowW / 2;
        int[] slotX = {startX, startX + SLOT + GAP, startX + SLOT * 2 + GAP * 2};

        PoseStack ms = graphics.pose();
        ms.pushPose();
        // Translating to the row centre, scaling, then translating back makes the scale pivot on
        // that centre, not on the screen origin.
        ms.translate(cx, rowY + SLOT / 2f, 0);
        ms.scale(scale, scale, 1);
        ms.translate(-cx, -(rowY + SLOT / 2f), 0);

        Component sel = s.entries.get(s.selected).name();
        Font font = mc.font;
        // Half the text width is subtracted so the name is centred on cx. The gold colour gets the
        // menu's alpha from withAlpha.
        graphics.drawString(font, sel, cx - mc.font.width(sel) / 2, rowY - NAME_GAP - mc.font.lineHeight + 6,
            withAlpha(0xFFD700, alpha), true);

        // Previous and next wrap around the list. With a single entry, all three slots show the
        // same item.
        int[] slotIndex = {s.wrapped(-1), s.selected, s.wrapped(1)};
        for (int i = 0; i < 3; i++)
        {
            RenderSystem.enableBlend();
            // The shader colour carries the fade into the slot textures. It is reset to opaque
            // before renderItem so the icon and later draws are not tinted.
            RenderSystem.setShaderColor(1, 1, 1, alpha);
            AllGuiTextures.TOOLBELT_SLOT.render(graphics, slotX[i], rowY);
            if (i == 1)
                AllGuiTextures.TOOLBELT_SLOT_HIGHLIGHT.render(graphics, slotX[i] - 1, rowY - 1);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            graphics.renderItem(s.entries.get(slotIndex[i]).icon(), slotX[i] + 3, rowY + 3);
        }
        ms.popPose();
    }

    private static int withAlpha(int argb, float alpha)
    {
        // The alpha is clamped to 0–255 and then written into the top byte. For example, 0.5 gives
        // Math.round(127.5) = 128.
        int a = Math.max(0, Math.min(255, Math.round(255 * alpha)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
