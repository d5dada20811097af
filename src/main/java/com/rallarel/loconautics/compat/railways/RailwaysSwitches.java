package com.rallarel.loconautics.compat.railways;

import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Sets Create Railways' carriage-travel flags around a carriage's travel.
 * Everything Railways-specific is reached reflectively, so nothing happens when
 * Railways is absent or its fields have moved.
 */
public final class RailwaysSwitches {

    private RailwaysSwitches() {}

    /**
     * Marks a carriage as travelling, and asks Railways to skip switches if
     * either point currently sits on a disabled edge.
     */
    public static void beginTravel(TravellingPoint leading, TravellingPoint trailing) {
        // beginTravel and endTravel must bracket one carriage's travel. The flags are static
        // fields shared by every carriage, so an unmatched begin leaves them set.
        if (!railwaysLoaded()) {
            return;
        }
        // Switches are skipped if either end of the carriage sits on a disabled edge.
        Flag.set(true, Flag.onClosedLeg(leading) || Flag.onClosedLeg(trailing));
    }

    /** Clears the flags set by {@link #beginTravel}. */
    public static void endTravel() {
        if (!railwaysLoaded()) {
            return;
        }
        // Both flags go back to false, so a later carriage does not inherit a skip.
        Flag.set(false, false);
    }

    /**
     * Null until the first check; the ModList lookup then runs once and is cached.
     */
    private static Boolean loaded;

    private static boolean railwaysLoaded() {
        if (loaded == null) {
            loaded = ModList.get().isLoaded("railways");
        }
        return loaded;
    }

    /**
     * Reflective access to the static fields of Railways' {@code MixinVariables}
     * and to its disabled-edge check.
     */
    private static final class Flag {
        /**
         * Nested class, so its reflection runs on first use of Flag, which only happens after
         * railwaysLoaded() passed.
         */
        private static final Field TRAVELLING;
        private static final Field SKIP_SWITCHES;
        private static final Method IS_DISABLED;

        static {
            Field travelling = null;
            Field skip = null;
            Method disabled = null;
            try {
                Class<?> variables = Class.forName("com.railwayteam.railways.util.MixinVariables");
                travelling = variables.getField("trackEdgeCarriageTravelling");
                skip = variables.getField("temporarilySkipSwitches");

                disabled = Class.forName("com.railwayteam.railways.mixin_interfaces.ISwitchDisabledEdge")
                        .getMethod("isDisabled", TrackEdge.class);
            } catch (Throwable absentOrShifted) {
                // Without any one of these, none of them are used.
                travelling = null;
                skip = null;
                disabled = null;
            }
            TRAVELLING = travelling;
            SKIP_SWITCHES = skip;
            IS_DISABLED = disabled;
        }

        static void set(boolean travelling, boolean skipSwitches) {
            // The catch below nulls all three together, so these fields are set or unset as a
            // group.
            if (TRAVELLING == null || SKIP_SWITCHES == null) {
                return;
            }
            try {
                // Null receiver because both fields are static.
                TRAVELLING.setBoolean(null, travelling);
                SKIP_SWITCHES.setBoolean(null, skipSwitches);
            } catch (Throwable ignored) {}
        }

        static boolean onClosedLeg(TravellingPoint point) {
            // A point that is not on any edge counts as open.
            if (IS_DISABLED == null || point.edge == null) {
                return false;
            }
            try {
                // A null or non-Boolean result counts as open.
                return Boolean.TRUE.equals(IS_DISABLED.invoke(null, point.edge));
            } catch (Throwable ignored) {
                return false;
            }
        }
    }
}
