// Stand-in for Minecraft: net.minecraft.locale.Language, the translation table for translatable text.
package net.minecraft.locale;

import java.util.Map;

public abstract class Language {
    /**
     * Starts empty, so every lookup gives back its key; Minecraft starts with its bundled English
     * table.
     */
    private static volatile Language instance = fromMap(Map.of());

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** A language reading its translations from the given map. */
    public static Language fromMap(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }
        };
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) { return getOrDefault(key, key); }
}
