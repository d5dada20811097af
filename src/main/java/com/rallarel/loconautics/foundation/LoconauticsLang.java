/*
 * Wraps catnip's Lang so that every builder uses the mod id as its namespace, and adds a number
 * builder that formats decimals the same way on every machine. All methods return a new builder,
 * so callers can chain further parts onto it.
 */
package com.rallarel.loconautics.foundation;

import com.rallarel.loconautics.LoconauticsConstants;

import java.text.NumberFormat;
import java.util.Locale;

import net.createmod.catnip.lang.Lang;
import net.createmod.catnip.lang.LangBuilder;

/**
 * Language builders in the mod's own namespace: a key given here resolves as
 * {@code loconautics.<key>} in the language files.
 */
public final class LoconauticsLang {
    /** Most decimals a {@linkplain #number number} shows. */
    private static final int NUMBER_DECIMALS = 2;

    private LoconauticsLang() {
    }

    /** An empty builder; text, components and translations are appended to it. */
    public static LangBuilder builder() {
        // Every other method starts from this builder, so all of them share the namespace.
        return Lang.builder(LoconauticsConstants.MOD_ID);
    }

    /**
     * A builder holding the translation of {@code loconautics.<key>}. For example,
     * translate("train.status.no_path") reads the key "loconautics.train.status.no_path".
     */
    public static LangBuilder translate(String key, Object... args) {
        // The args are handed on to the translation unchanged, for the placeholders in the text.
        return builder().translate(key, args);
    }

    /**
     * A builder holding the value as text, with at most two decimals and trailing zeros dropped:
     * 12.5 gives "12.5", 3.14159 gives "3.14" and 1200 gives "1,200".
     */
    public static LangBuilder number(double value) {
        // NumberFormat is not thread-safe, so each call makes its own.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ROOT);
        // The minimum fraction digits stay at zero, which is why trailing zeros drop out;
        // Locale.ROOT fixes the dot and the comma grouping, and rounding stays at the format's
        // default half-even mode.
        format.setMaximumFractionDigits(NUMBER_DECIMALS);
        // Appended as literal text, not as a translation key.
        return builder().text(format.format(value));
    }
}
