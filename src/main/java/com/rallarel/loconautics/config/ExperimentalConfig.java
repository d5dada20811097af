package com.rallarel.loconautics.config;

import com.rallarel.loconautics.common.experimental.ExperimentalFeature;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The experimental-feature register as config: one switch per
 * {@link ExperimentalFeature}, all off by default.
 */
public final class ExperimentalConfig {

    /**
     * One entry per feature, filled in full by the static block below.
     */
    private static final Map<ExperimentalFeature, ModConfigSpec.BooleanValue> VALUES =
            new EnumMap<>(ExperimentalFeature.class);

    private static final String PREFIX = "loconautics.configuration.experimental";

    public static final ModConfigSpec SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment(
                        "Features that are not ready. Off, a feature is hidden from the creative tab, cannot be placed or used, and its recipes do not load.",
                        "Changes need a restart.")
                .translation(PREFIX)
                .push("experimental");
        for (ExperimentalFeature feature : ExperimentalFeature.values()) {
            // Key is experimental.<feature key>, with translation key PREFIX + "." + the feature
            // key.
            VALUES.put(feature,
                    builder.translation(PREFIX + "." + feature.key())
                            .define(feature.key(), false));
        }
        builder.pop();
        // Built once; every feature has an entry, so the lookup in enabled never returns null.
        SPEC = builder.build();
    }

    /**
     * Whether a feature is enabled. Outside production it is always {@code true};
     * in production it reads the config, and is {@code false} until the spec has
     * loaded.
     */
    public static boolean enabled(ExperimentalFeature feature) {
        // Outside production every feature counts as enabled, whatever the config says.
        if (!FMLLoader.isProduction()) {
            return true;
        }
        // isLoaded is checked first, so the value is never read before the spec has loaded.
        return SPEC.isLoaded() && VALUES.get(feature).get();
    }

    private ExperimentalConfig() {
    }
}
