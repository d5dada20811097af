// Stand-in for Catnip: net.createmod.catnip.lang.Lang, entry point for building translated text.
package net.createmod.catnip.lang;

import java.util.Locale;

public class Lang {
    public static String asId(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public static LangBuilder builder(String namespace) {
        return new LangBuilder(namespace);
    }
}
