package com.rallarel.loconautics.content.grab;

import com.rallarel.loconautics.LoconauticsConstants;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the grab mod's own crosshair icon when grab mode replaces the vanilla crosshair.
 */
@OnlyIn(Dist.CLIENT)
public final class GrabCrosshair {

    public static final LayeredDraw.Layer OVERLAY = GrabCrosshair::render;

    private static final ResourceLocation ICON =
            LoconauticsConstants.id("textures/gui/grab/crosshair.png");

    private static final int ICON_W = 12;
    private static final int ICON_H = 9;

    private GrabCrosshair() {}

    private static void render(GuiGraphics graphics, DeltaTracker partialTick) {
        // Draws nothing unless grabbing in first person with the GUI shown, so the vanilla
        // crosshair is never replaced by an empty screen.
        if (!replacesCrosshair()) return;
        // Integer centring. For example, a 427-wide GUI gives (427 - 12) / 2 = 207, so any odd
        // leftover pixel goes to the right.
        int x = (graphics.guiWidth() - ICON_W) / 2;
        int y = (graphics.guiHeight() - ICON_H) / 2;
        RenderSystem.enableBlend();
        // Inverse-tinting blend: renders the icon in the colour opposite what's behind it.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        graphics.blit(ICON, x, y, 0, 0, ICON_W, ICON_H, ICON_W, ICON_H);
        // Restores the default blend function so layers drawn after this one don't inherit the
        // inverse-tint blend.
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Whether the grab crosshair should be drawn in place of vanilla's: only while grabbing,
     * in first person, with the GUI shown.
     */
    public static boolean replacesCrosshair() {
        Minecraft mc = Minecraft.getInstance();
        // All three must hold. Any caller that hides the vanilla crosshair should use this same
        // test so the two never disagree.
        return GrabClientHandler.grabbing()
                && mc.options.getCameraType().isFirstPerson()
                && !mc.options.hideGui;
    }
}
