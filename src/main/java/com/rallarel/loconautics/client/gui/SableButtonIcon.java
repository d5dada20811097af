/*
 * Draws one fixed 24x16 texture as a Create screen element through a single shared instance,
 * blitting it with its top-left corner at the given position.
 */
package com.rallarel.loconautics.client.gui;

import com.rallarel.loconautics.LoconauticsConstants;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The "assemble as Sable train" icon, sized like Create's wide station icons (24x16) so it fits a
 * {@code WideIconButton} beside them.
 */
@OnlyIn(Dist.CLIENT)
public final class SableButtonIcon implements ScreenElement {

    /**
     * One stateless instance is enough because render reads only constants, and the private
     * constructor keeps it the only one.
     */
    public static final SableButtonIcon INSTANCE = new SableButtonIcon();

    private static final ResourceLocation TEXTURE = LoconauticsConstants.id("textures/gui/sable_train.png");
    /**
     * WIDTH and HEIGHT are both the drawn size and the texture's full size, so the blit maps the
     * file one-to-one with no scaling.
     */
    private static final int WIDTH = 24;
    private static final int HEIGHT = 16;

    private SableButtonIcon() {}

    @Override
    public void render(GuiGraphics graphics, int x, int y) {
        // The texture holds just the icon, so the whole file is drawn once.
        graphics.blit(TEXTURE, x, y, 0f, 0f, WIDTH, HEIGHT, WIDTH, HEIGHT);
    }
}
