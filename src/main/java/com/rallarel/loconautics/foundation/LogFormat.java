/*
 * Static helpers that turn ids and numbers into short, stable text for log lines. Ids become
 * eight-character prefixes, and doubles become three decimals in the root locale, so logs read the
 * same on every machine.
 */
package com.rallarel.loconautics.foundation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Compact text for log lines: short ids for trains and sub-levels, and numbers with a fixed,
 * locale-independent precision.
 */
public final class LogFormat {
    /** Hex digits kept from a UUID; enough to tell the bodies of one world apart. */
    private static final int SHORT_ID_LENGTH = 8;

    private LogFormat() {
    }

    /**
     * The first eight hex digits of the id, or "null". For example,
     * 3f2a9c41-77d0-4e5b-9a1c-0b2d4e6f8a10 gives "3f2a9c41".
     */
    public static String shortId(@Nullable UUID id) {
        // UUID.toString always gives 36 characters, so the substring never runs short.
        return id == null ? "null" : id.toString().substring(0, SHORT_ID_LENGTH);
    }

    /** The short id of a sub-level's unique id, or "null" when there is no sub-level. */
    public static String shortId(@Nullable ServerSubLevel sub) {
        // Delegates to the UUID overload, so a sub-level whose id is null also prints "null".
        return sub == null ? "null" : shortId(sub.getUniqueId());
    }

    /**
     * Three decimals with a dot, whatever the default locale: 1.23456 gives "1.235" and 2 gives
     * "2.000". NaN and the infinities read "NaN", "Infinity" and "-Infinity".
     */
    public static String f(double value) {
        // Formatter rounds half-up here, so 0.0005 prints as "0.001".
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
