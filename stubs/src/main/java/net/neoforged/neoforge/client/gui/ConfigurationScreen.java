// Stand-in for NeoForge: net.neoforged.neoforge.client.gui.ConfigurationScreen.
package net.neoforged.neoforge.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The config screen of one mod: a row per registered config whose button opens its section screen,
 * built by the given factory. The section screens hold their rows as Elements, built from the config
 * spec: a button into each subsection, and a widget that edits each value. Drawing is left to Screen.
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
    protected void init() {
        OptionsList list = new OptionsList(0, 32, width, height - 64);
        mod.getConfigs().forEach((type, config) -> {
            Component name = Component.translatable("neoforge.configuration.uitext.type." + type.name().toLowerCase(Locale.ROOT));
            list.children().add(new Row(List.of(Button.builder(
                    Component.translatable("neoforge.configuration.uitext.section", name),
                    button -> minecraft.setScreen(sectionScreen.apply(this, type, config, name))).build())));
        });
        addRenderableWidget(list);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /** One row of an options list: its widgets side by side. */
    private record Row(List<AbstractWidget> children) implements ContainerEventHandler {
        @Override
        public void setFocused(boolean focused) {
        }

        @Override
        public boolean isFocused() {
            return false;
        }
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

        /** The rows are built again each time the screen opens, so they show the current values. */
        @Override
        protected void init() {
            rebuild();
            // Only the rows are added here, unlike NeoForge's section screen, which also puts a
            // done button below the list.
            OptionsList list = new OptionsList(0, 32, width, height - 64);
            for (Element element : elements) {
                list.children().add(new Row(List.of(element.widget())));
            }
            addRenderableWidget(list);
        }

        /** Leaving the screen writes the changed values to the config file. */
        @Override
        public void onClose() {
            context.modConfig().getSpec().save();
            minecraft.setScreen(context.parent());
        }

        /** Builds the rows again from the config: a section row per subsection that gives one, a value row per value. */
        public ConfigurationSectionScreen rebuild() {
            elements.clear();
            for (UnmodifiableConfig.Entry entry : entrySet) {
                Element element = null;
                Object spec = valueSpecs.get(entry.getKey());
                if (entry.getValue() instanceof UnmodifiableConfig subsection && spec instanceof UnmodifiableConfig subconfig) {
                    element = createSection(entry.getKey(), subconfig, subsection);
                } else if (entry.getValue() instanceof ModConfigSpec.ConfigValue<?> value && spec instanceof ModConfigSpec.ValueSpec valueSpec) {
                    element = createValue(entry.getKey(), valueSpec, value);
                }
                if (element != null) {
                    elements.add(element);
                }
            }
            return this;
        }

        /** A button that steps a true/false or enum value on; a text box that takes a number within its range. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private Element createValue(String key, ModConfigSpec.ValueSpec spec, ModConfigSpec.ConfigValue value) {
            AbstractWidget widget;
            Object current = value.get();
            if (current instanceof Boolean || current instanceof Enum<?>) {
                widget = Button.builder(Component.literal(String.valueOf(current)), button -> {
                    Object now = value.get();
                    Object next = now instanceof Enum<?> e ? e.getDeclaringClass().getEnumConstants()[(e.ordinal() + 1)
                            % e.getDeclaringClass().getEnumConstants().length] : !(Boolean) now;
                    value.set(next);
                    button.setMessage(Component.literal(String.valueOf(next)));
                }).build();
            } else {
                EditBox box = new EditBox(Minecraft.getInstance().font, 0, 0, 150, 20, getTranslationComponent(key));
                box.setValue(String.valueOf(current));
                box.setResponder(text -> {
                    try {
                        Object number = current instanceof Integer ? (Object) Integer.valueOf(text) : (Object) Double.valueOf(text);
                        if (spec.test(number)) {
                            value.set(number);
                        }
                    } catch (NumberFormatException e) {
                        // Not a number yet: the value stays as it was.
                    }
                });
                widget = box;
            }
            return new Element(getTranslationComponent(key), getTooltipComponent(key, spec.getRange()), widget, true);
        }

        /** The row that opens a subsection; null for none. */
        protected Element createSection(String key, UnmodifiableConfig subconfig, UnmodifiableConfig subsection) {
            // Always null in this stub, so a subsection gets no row. NeoForge's default builds a
            // button that opens a section screen for the subsection.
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
            // The range is ignored in this stub; NeoForge's version adds a line giving the allowed
            // range when there is one.
            return Component.translatable(getTranslationKey(key) + ".tooltip");
        }
    }
}
