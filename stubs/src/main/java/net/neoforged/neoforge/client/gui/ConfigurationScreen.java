// Stand-in for NeoForge: net.neoforged.neoforge.client.gui.ConfigurationScreen.
package net.neoforged.neoforge.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The config screen of one mod: one section screen per registered config, built by the given
 * factory. Drawing is left to Screen; the screens hold their rows as Elements.
 */
public class ConfigurationScreen extends Screen {
    @FunctionalInterface
    public interface TetraFunction<A, B, C, D, R> {
        R apply(A a, B b, C c, D d);
    }

    private final ModContainer mod;
    private final Screen parent;
    private final TetraFunction<ConfigurationScreen, ModConfig.Type, ModConfig, Component, Screen> sectionScreen;

    public ConfigurationScreen(ModContainer mod, Screen parent,
            TetraFunction<ConfigurationScreen, ModConfig.Type, ModConfig, Component, Screen> sectionScreen) {
        super(Component.translatable(mod.getModId() + ".configuration.title"));
        this.mod = mod;
        this.parent = parent;
        this.sectionScreen = sectionScreen;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /** One level of a config: a row per value or subsection. */
    public static class ConfigurationSectionScreen extends Screen {
        /** Where a section screen sits: the mod, the screen to return to, and the config shown. */
        public record Context(String modId, Screen parent, ModConfig modConfig) {
        }

        /** One row: its label, tooltip and widget. */
        protected record Element(Component name, Component tooltip, AbstractWidget widget, boolean undoable) {
            public Element {
            }
        }

        protected final Context context;
        protected final Map<String, ConfigurationSectionScreen> sectionCache = new HashMap<>();
        protected final List<Element> elements = new ArrayList<>();
        private final Map<String, Object> valueSpecs;
        private final Set<? extends UnmodifiableConfig.Entry> entrySet;

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
            this(new Context(modIdOf(parent), parent, modConfig), parent,
                    modConfig.getSpec().getSpec().valueMap(), null, modConfig.getSpec().getValues().entrySet(), title);
        }

        public ConfigurationSectionScreen(Context parentContext, Screen parent, Map<String, Object> valueSpecs, String key,
                Set<? extends UnmodifiableConfig.Entry> entrySet, Component title) {
            super(title);
            this.context = new Context(parentContext.modId(), parent, parentContext.modConfig());
            this.valueSpecs = valueSpecs;
            this.entrySet = entrySet;
        }

        private static String modIdOf(Screen parent) {
            return parent instanceof ConfigurationScreen screen ? screen.mod.getModId() : "";
        }

        /** Builds the rows again from the config: a section row per subsection that gives one. */
        public ConfigurationSectionScreen rebuild() {
            elements.clear();
            for (UnmodifiableConfig.Entry entry : entrySet) {
                if (entry.getValue() instanceof UnmodifiableConfig subsection
                        && valueSpecs.get(entry.getKey()) instanceof UnmodifiableConfig subconfig) {
                    Element element = createSection(entry.getKey(), subconfig, subsection);
                    if (element != null) {
                        elements.add(element);
                    }
                }
            }
            return this;
        }

        /** The row that opens a subsection; null for none. */
        protected Element createSection(String key, UnmodifiableConfig subconfig, UnmodifiableConfig subsection) {
            return null;
        }

        /** The entry's own translation key, or <modid>.configuration.<key>. */
        protected String getTranslationKey(String key) {
            if (valueSpecs.get(key) instanceof ModConfigSpec.ValueSpec spec && spec.getTranslationKey() != null) {
                return spec.getTranslationKey();
            }
            return context.modId() + ".configuration." + key;
        }

        protected Component getTranslationComponent(String key) {
            return Component.translatable(getTranslationKey(key));
        }

        protected Component getTooltipComponent(String key, ModConfigSpec.Range<?> range) {
            return Component.translatable(getTranslationKey(key) + ".tooltip");
        }
    }
}
