// Stand-in for Minecraft: net.minecraft.network.chat.contents.TranslatableContents, a translation key with its arguments.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /**
     * The translated pattern split into text pieces and arguments: %s takes the next argument,
     * %N$s the Nth, %% is a percent sign. A bad pattern shows the key itself.
     */
    private List<Object> parts() {
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<Object> out = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                text.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            int index;
            if (d == '%') {
                text.append('%');
                i++;
                continue;
            } else if (d == 's') {
                index = next++;
                i++;
            } else {
                int dollar = pattern.indexOf("$s", i);
                try {
                    index = Integer.parseInt(pattern.substring(i + 1, dollar)) - 1;
                } catch (RuntimeException e) {
                    return List.of(pattern);
                }
                i = dollar + 1;
            }
            if (!text.isEmpty()) out.add(text.toString());
            text.setLength(0);
            // An argument index outside the array gives an empty piece in this stub; in Minecraft
            // it is a format error, and the whole pattern is shown as plain text.
            out.add(index >= 0 && index < args.length ? args[index] : "");
        }
        if (!text.isEmpty()) out.add(text.toString());
        return out;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        // The pattern is split again on every visit here, while Minecraft caches the split until
        // the language changes.
        for (Object part : parts()) {
            Optional<T> r = part instanceof Component c ? c.visit(consumer, style) : consumer.accept(style, String.valueOf(part));
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && java.util.Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
