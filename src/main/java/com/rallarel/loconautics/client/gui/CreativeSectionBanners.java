/*
 * Draws each creative section's banner sprite and title over its row of the creative item grid. It
 * only draws sections whose row falls within the five visible rows at the scroll position kept in
 * CreativeTabBanner.currentRow.
 */
package com.rallarel.loconautics.client.gui;

import com.rallarel.loconautics.common.creative.CreativeSection;
import com.rallarel.loconautics.common.creative.CreativeSections;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;

/** Draws the creative section banners on the item grid rows that are currently visible. **/
public final class CreativeSectionBanners {

    private static final int WIDTH = 162;

    private static final int HEIGHT = 18;

    private static final int VISIBLE_ROWS = 5;

    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private CreativeSectionBanners() {

    }

    public static void render(CreativeModeInventoryScreen screen, GuiGraphics graphics) {
        for (CreativeSection section : CreativeSections.all()) {
            // Turns the section's absolute row into a visible row. Row 7 scrolled to row 4 gives
            // 3, the fourth visible row, and row 10 gives 6, which is skipped.
            int y = section.row() - CreativeTabBanner.currentRow;
            if (section.row() < 0 || (y < 0) || (y >= VISIBLE_ROWS)) {
                continue;
            }
            PoseStack ps = graphics.pose();
            ps.pushPose();

            // The offsets 8 and 17 are the same grid origin that CreativeTabBanner uses, and each
            // row is HEIGHT pixels lower.
            ps.translate(screen.getGuiLeft() + 8, screen.getGuiTop() + 17 + (y * HEIGHT), 0);
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            graphics.blitSprite(section.sprite(), 0, 0, WIDTH, HEIGHT);
            graphics.drawString(Minecraft.getInstance().font, section.title(), 5, 5, TEXT_COLOR, true);
            // Depth testing is switched off again so the drawing that follows runs as it did
            // before.
            RenderSystem.disableDepthTest();

            ps.popPose();
        }
    }
}
