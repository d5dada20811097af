// Stand-in for Minecraft: net.minecraft.network.chat.ComponentContents, the own text of a component (without its siblings).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
