// Stand-in for Minecraft: net.minecraft.network.chat.FormattedText, text that can be walked piece by piece with its styles.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Calls the consumer with each piece of text and its style until it returns a value. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, text) -> {
            out.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return out.toString();
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
