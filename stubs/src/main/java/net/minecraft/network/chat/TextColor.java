// Stand-in for Minecraft: net.minecraft.network.chat.TextColor, an RGB text colour, named when it is a formatting colour.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    /** "#RRGGBB" or a formatting colour name. */
    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // This stub has no range check, so a value above 0xFFFFFF such as "#1000000" is
                // masked to 0 and succeeds; Minecraft returns an out-of-range error for it.
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        for (ChatFormatting f : ChatFormatting.values())
            if (f.isColor() && f.getName().equals(text)) return DataResult.success(fromLegacyFormat(f));
        return DataResult.error(() -> "Invalid color name: " + text);
    }

    public int getValue() { return value; }
    public String serialize() { return name != null ? name : String.format(Locale.ROOT, "#%06X", value); }
    @Override public boolean equals(Object o) { return o instanceof TextColor c && value == c.value && java.util.Objects.equals(name, c.name); }
    @Override public int hashCode() { return 31 * value + (name == null ? 0 : name.hashCode()); }
    @Override public String toString() { return serialize(); }
}
