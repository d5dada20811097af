// Stand-in for Catnip: net.createmod.catnip.config.ui.BaseConfigScreen, the top config screen of one mod.
package net.createmod.catnip.config.ui;

import net.minecraft.client.gui.screens.Screen;

public class BaseConfigScreen extends ConfigScreen {
    public BaseConfigScreen(Screen parent, String modID) {
        super(parent);
        ConfigScreen.modID = modID;
    }
}
