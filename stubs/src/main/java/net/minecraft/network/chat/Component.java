// Stand-in for Minecraft: net.minecraft.network.chat.Component, styled chat text with appended parts.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message, FormattedText {
    @Override
    default String getString() { return FormattedText.super.getString(); }

    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The own contents and style, without the siblings. */
    default MutableComponent plainCopy() { return MutableComponent.create(getContents()).setStyle(getStyle()); }

    default MutableComponent copy() {
        MutableComponent out = plainCopy();
        getSiblings().forEach(s -> out.append(s.copy()));
        return out;
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        for (int i = 0; r.isEmpty() && i < getSiblings().size(); i++) r = getSiblings().get(i).visit(consumer, style);
        return r;
    }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    /** Text as JSON strings, in the format of the game's data files. */
    final class Serializer {
        private Serializer() {
        }

        /**
         * The registries are ignored here; Minecraft serializes through them.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return ComponentSerialization.toJson(component).toString();
        }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null || json.isEmpty() ? null : ComponentSerialization.fromJson(com.google.gson.JsonParser.parseString(json));
        }
    }
}
