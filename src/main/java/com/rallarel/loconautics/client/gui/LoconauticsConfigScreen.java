/*
 * Opens NeoForge's configuration screen for a mod container, but with this subclass used for the
 * sections, and tidies the result. create gives ConfigurationScreen a factory, so each top-level
 * section is built as a LoconauticsConfigScreen. createSection then opens each nested section as a
 * further LoconauticsConfigScreen, created once per key in sectionCache. After a screen
 * initialises, onScreenInit finds the ConfigurationScreen whose title uses this mod's title key.
 * It then replaces each button message that wraps a single label in NeoForge's section format with
 * that bare label.
 */
package com.rallarel.loconautics.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

import org.jetbrains.annotations.Nullable;

public final class LoconauticsConfigScreen extends ConfigurationScreen.ConfigurationSectionScreen {

    private static final String TITLE_KEY = "loconautics.configuration.title";
    // NeoForge's translation keys for section labels and their edit buttons
    private static final String SECTION_FORMAT = "neoforge.configuration.uitext.section";
    private static final String EDIT_LABEL = "neoforge.configuration.uitext.sectiontext";

    public static Screen create(ModContainer container, Screen parent) {
        return new ConfigurationScreen(container, parent, (parentScreen, type, config, title) ->
                new LoconauticsConfigScreen((ConfigurationScreen) parentScreen, type, config, title));
    }

    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // The screen is matched by translation key rather than by rendered text, so the match
        // holds in any language.
        if (!(event.getScreen() instanceof ConfigurationScreen screen)
                || !(screen.getTitle().getContents() instanceof TranslatableContents title)
                || !TITLE_KEY.equals(title.getKey())) {
            return;
        }
        // Every OptionsList among the listeners is walked row by row, and only the Button children
        // are changed.
        for (GuiEventListener listener : event.getListenersList()) {
            if (!(listener instanceof OptionsList options)) {
                continue;
            }
            for (ContainerEventHandler entry : options.children()) {
                for (GuiEventListener child : entry.children()) {
                    if (child instanceof Button button) {
                        button.setMessage(unwrapSectionLabel(button.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * A message like translatable(SECTION_FORMAT, label) gives back just label. A message with
     * another key, with no argument or two, or with an argument that is not a Component is
     * returned unchanged.
     */
    private static Component unwrapSectionLabel(Component message) {
        return (message.getContents() instanceof TranslatableContents translation)
                && SECTION_FORMAT.equals(translation.getKey())
                && (translation.getArgs().length == 1)
                && (translation.getArgs()[0] instanceof Component label) ? label : message;
    }

    private LoconauticsConfigScreen(ConfigurationScreen parent, ModConfig.Type type, ModConfig config, Component title) {
        super(parent, type, config, title);
    }

    /**
     * This constructor is for nested sections: it passes on the subconfig's value map and the
     * subsection's entries.
     */
    private LoconauticsConfigScreen(Context parentContext, Screen parent, UnmodifiableConfig subconfig, String key,
                                    UnmodifiableConfig subsection, Component sectionTitle) {
        super(parentContext, parent, subconfig.valueMap(), key, subsection.entrySet(), sectionTitle);
    }

    @Override
    @Nullable
    protected Element createSection(String key, UnmodifiableConfig subconfig, UnmodifiableConfig subsection) {
        // An empty subconfig gives null, so no row is made for that section.
        if (subconfig.isEmpty()) {
            return null;
        }
        Component label = getTranslationComponent(key);
        Component tooltip = getTooltipComponent(key, null);
        // For the key "trains" this looks up the section's translation key plus ".button". When
        // the language has no such entry, NeoForge's generic edit text is used.
        String buttonKey = getTranslationKey(key) + ".button";
        Component editLabel = Component.translatable(I18n.exists(buttonKey) ? buttonKey : EDIT_LABEL);
        Button edit = Button.builder(editLabel, button ->
                        minecraft.setScreen(sectionCache.computeIfAbsent(key, section ->
                                new LoconauticsConfigScreen(context, this, subconfig, section, subsection, label).rebuild())))
                .tooltip(Tooltip.create(tooltip))
                .width(150)
                .build();
        return new Element(label, tooltip, edit, false);
    }
}
