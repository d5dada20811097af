// Stand-in for Minecraft client: net.minecraft.client.gui.Font.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Measures text with the default font's glyph advances (in GUI pixels); drawing goes through GuiGraphics. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in maxWidth pixels. */
    public Component substrByWidth(Component text, int maxWidth) {
        String string = text.getString();
        int width = 0;
        int end = 0;
        while (end < string.length() && width + advance(string.charAt(end)) <= maxWidth) {
            width += advance(string.charAt(end));
            end++;
        }
        return end == string.length() ? text : Component.literal(string.substring(0, end));
    }

    /**
     * A fixed width per character, 6 for any not listed; the game takes each glyph's advance from
     * the loaded font and skips formatting codes.
     */
    private static int advance(char c) {
        return switch (c) {
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case ' ', 't', 'I', '[', ']' -> 4;
            case 'f', 'k', '<', '>', '(', ')', '{', '}', '"', '*' -> 5;
            default -> 6;
        };
    }
}
