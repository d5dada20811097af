package com.rallarel.loconautics.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Diagnostic output, gated by the master switch {@link LoconauticsConfig#DEBUG}.
 *
 * <p>Every channel defaults on, so once {@link LoconauticsConfig#DEBUG} is set
 * everything reports until switched off.
 */
public final class DiagnosticsConfig {

    private DiagnosticsConfig() {}

    /** Whether anything should print at all. */
    public static boolean debugOutput() {
        // Read on every call, so a change takes effect at the next check.
        return LoconauticsConfig.DEBUG;
    }

    /**
     * One on/off per kind of diagnostic output. A channel prints only once
     * {@link LoconauticsConfig#DEBUG} is on as well.
     */
    public enum Channel {
        /**
         * Neither channel is alwaysOn, so both follow their config value.
         */
        FORCE("force", false),
        FORCE_LINES("forceLines", false);

        private final String key;

        /** When set, the channel ignores its config value and is treated as on. */
        private final boolean alwaysOn;

        private ModConfigSpec.BooleanValue value;

        Channel(String key, boolean alwaysOn) {
            this.key = key;
            this.alwaysOn = alwaysOn;
        }

        private void define(ModConfigSpec.Builder builder) {
            // Defaults to true, so a channel reports as soon as DEBUG is on.
            value = builder.define(key, true);
        }

        /**
         * Whether this channel prints. Read live, and never while
         * {@link LoconauticsConfig#DEBUG} is off.
         */
        public boolean enabled() {
            // An alwaysOn channel never reads value. Any other channel needs define to have run
            // first, or value is still null.
            return (alwaysOn || value.get()) && debugOutput();
        }

        /** Flips the channel and returns its new state. */
        public boolean toggle() {
            // Flips the stored value even while DEBUG is off, and regardless of alwaysOn.
            boolean next = !value.get();
            value.set(next);
            return next;
        }
    }

    public static void define(ModConfigSpec.Builder builder) {
        // Keys are defined in enum order, inside whatever section the caller has pushed.
        for (Channel channel : Channel.values()) {
            channel.define(builder);
        }
    }
}
