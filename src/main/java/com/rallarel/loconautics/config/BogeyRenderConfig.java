package com.rallarel.loconautics.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * How bogeys are drawn.
 */
public final class BogeyRenderConfig {

    public enum Style {
        /** Stays level with the rail it sits on. */
        CLASSIC,
        /** Keeps the roll of the car. */
        ROLLING
    }

    /**
     * Serves as the config default and as the fallback before loading, so changing it changes
     * both.
     */
    private static final Style DEFAULT_STYLE = Style.ROLLING;

    /**
     * Null until define has run.
     */
    private static ModConfigSpec.EnumValue<Style> STYLE;

    private BogeyRenderConfig() {}

    public static void define(ModConfigSpec.Builder builder) {
        builder.push("bogeys");
        // Stored under bogeys.renderStyle because of the push above.
        STYLE = builder
                .comment(
                        "Classic bogeys stay level with the rail they sit on.",
                        "Rolling bogeys keep the roll of the car instead.")
                .defineEnum("renderStyle", DEFAULT_STYLE);
        builder.pop();
    }

    /** Safe to call before the spec has loaded; falls back to the default then. */
    public static boolean rolling() {
        if (STYLE == null) {
            return DEFAULT_STYLE == Style.ROLLING;
        }
        try {
            return STYLE.get() == Style.ROLLING;
        } catch (IllegalStateException notLoaded) {
            return DEFAULT_STYLE == Style.ROLLING;
        }
    }
}
