// Stand-in for Minecraft client: net.minecraft.client.resources.language.I18n.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/** The client's selected language: the table the loader read from the mods' language files. */
public class I18n {
    public static boolean exists(String key) {
        return Language.getInstance().getOrDefault(key, null) != null;
    }
}
