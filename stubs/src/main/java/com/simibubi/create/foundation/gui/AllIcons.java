// Stand-in for Create: com.simibubi.create.foundation.gui.AllIcons.
package com.simibubi.create.foundation.gui;

import net.createmod.catnip.gui.element.ScreenElement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** A 16x16 icon on Create's icon sheet, by column and row. */
public class AllIcons implements ScreenElement {
    public static final ResourceLocation ICON_ATLAS = ResourceLocation.fromNamespaceAndPath("create", "textures/gui/icons.png");

    public static final AllIcons I_CONFIRM = new AllIcons(0, 1);
    public static final AllIcons I_DISABLE = new AllIcons(1, 1);
    public static final AllIcons I_REFRESH = new AllIcons(2, 1);
    public static final AllIcons I_FLIP = new AllIcons(11, 0);
    public static final AllIcons I_PLAY = new AllIcons(0, 3);
    public static final AllIcons I_CONFIG_OPEN = new AllIcons(8, 1);
    public static final AllIcons I_CONFIG_LOCKED = new AllIcons(9, 1);
    public static final AllIcons I_FX_SURFACE_ON = new AllIcons(0, 8);
    public static final AllIcons I_FX_FIELD_ON = new AllIcons(2, 8);
    public static final AllIcons I_SEND_AND_RECEIVE = new AllIcons(4, 4);
    public static final AllIcons I_PRIORITY_VERY_LOW = new AllIcons(0, 5);
    public static final AllIcons I_PRIORITY_LOW = new AllIcons(1, 5);
    public static final AllIcons I_PRIORITY_VERY_HIGH = new AllIcons(4, 5);

    private final int iconX;
    private final int iconY;

    public AllIcons(int x, int y) {
        this.iconX = x * 16;
        this.iconY = y * 16;
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y) {
        graphics.blit(ICON_ATLAS, x, y, iconX, iconY, 16, 16);
    }
}
