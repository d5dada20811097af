// Stand-in for Catnip: net.createmod.catnip.config.ui.ConfigScreen, the base of the config screens.
package net.createmod.catnip.config.ui;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class ConfigScreen extends AbstractSimiScreen {
    public static String modID;
    protected final Screen parent;

    protected ConfigScreen(Screen parent) {
        super(Component.empty());
        this.parent = parent;
    }

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }
}
