// Stand-in for Catnip: net.createmod.catnip.config.ui.SubMenuConfigScreen, the config screen of one section.
package net.createmod.catnip.config.ui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.config.ModConfig;

public class SubMenuConfigScreen extends ConfigScreen {
    public final ModConfig.Type type;
    protected String title;
    protected ConfigScreenList list;

    public SubMenuConfigScreen(Screen parent, String title, ModConfig.Type type) {
        super(parent);
        this.title = title;
        this.type = type;
    }
}
