// Stand-in for Minecraft client: net.minecraft.client.resources.language.I18n.
package net.minecraft.client.resources.language;

import java.util.Map;

/** The client's selected language; no language file is loaded here, so it holds no keys. */
public class I18n {
    private static Map<String, String> language = Map.of();

    public static boolean exists(String key) {
        return language.containsKey(key);
    }
}
