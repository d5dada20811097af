// Stand-in for Catnip: net.createmod.catnip.config.ui.BaseConfigScreen, the top config screen of one mod.
package net.createmod.catnip.config.ui;

import java.util.Locale;

import net.createmod.catnip.gui.ScreenOpener;
import net.createmod.catnip.gui.widget.BoxWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.startup.ModLoader;

/** A button per config the mod registered, opening that config's sub-menu. */
public class BaseConfigScreen extends ConfigScreen {
    private final String mod;

    public BaseConfigScreen(Screen parent, String modID) {
        super(parent);
        this.mod = modID;
        ConfigScreen.modID = modID;
    }

    @Override
    protected void init() {
        super.init();
        ModContainer container = ModLoader.get().container(mod);
        if (container == null)
            return;
        container.getConfigs().forEach((type, config) -> {
            String title = SubMenuConfigScreen.displayName(type.name().toLowerCase(Locale.ROOT));
            // Every button sits at 0,0 in this stub, unlike Catnip, which lays them out.
            addRenderableWidget(new BoxWidget(0, 0, 200, 16).withCallback(() ->
                    ScreenOpener.open(new SubMenuConfigScreen(this, title, type, config.getSpec().getValues()))));
        });
    }

    @Override
    public void onClose() {
        ScreenOpener.open(parent);
    }
}
