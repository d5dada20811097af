// Stand-in for Catnip: net.createmod.catnip.config.ui.SubMenuConfigScreen, the config screen of one section.
package net.createmod.catnip.config.ui;

import java.util.Locale;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.createmod.catnip.gui.ScreenOpener;
import net.createmod.catnip.gui.widget.BoxWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.config.ModConfig;

/**
 * The rows of one section of a config: a row with a button into each subsection (titled by its
 * name, e.g. "trains" as "Trains"), and a labelled row per value.
 */
public class SubMenuConfigScreen extends ConfigScreen {
    public final ModConfig.Type type;
    protected String title;
    protected ConfigScreenList list;
    private final UnmodifiableConfig group;

    public SubMenuConfigScreen(Screen parent, String title, ModConfig.Type type) {
        this(parent, title, type, null);
    }

    public SubMenuConfigScreen(Screen parent, String title, ModConfig.Type type, UnmodifiableConfig group) {
        super(parent);
        this.title = title;
        this.type = type;
        this.group = group;
    }

    @Override
    protected void init() {
        super.init();
        list = new ConfigScreenList(0, 40, width, height - 80);
        if (group != null) {
            for (UnmodifiableConfig.Entry entry : group.entrySet()) {
                String name = displayName(entry.getKey());
                if (entry.getValue() instanceof UnmodifiableConfig section) {
                    list.children().add(new SubMenuEntry(name, () ->
                            ScreenOpener.open(new SubMenuConfigScreen(this, name, type, section))));
                } else {
                    // Values get a bare label row with no editor here, unlike Catnip, which adds
                    // an editable entry per value type.
                    list.children().add(new ConfigScreenList.LabeledEntry(name));
                }
            }
        }
        addRenderableWidget(list);
    }

    @Override
    public void tick() {
        list.tick();
    }

    @Override
    public void onClose() {
        ScreenOpener.open(parent);
    }

    /** A config key as a title: words split at capitals and underscores, each capitalised. */
    static String displayName(String key) {
        StringBuilder out = new StringBuilder();
        for (String word : key.replaceAll("([a-z])([A-Z])", "$1_$2").split("_")) {
            if (!word.isEmpty())
                out.append(out.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    /** A row whose button opens a subsection. */
    static class SubMenuEntry extends ConfigScreenList.LabeledEntry {
        final BoxWidget button = new BoxWidget(0, 0, 35, 16);

        SubMenuEntry(String label, Runnable open) {
            super(label);
            button.withCallback(open);
            listeners.add(button);
        }
    }
}
