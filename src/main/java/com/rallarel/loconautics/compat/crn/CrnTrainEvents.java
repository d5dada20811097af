package com.rallarel.loconautics.compat.crn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.neoforged.fml.ModList;

/**
 * Fires Create Railways Navigator's arrival and departure event for a train, and describes
 * Navigator's train data for logging. Everything is reached through reflection and resolved once.
 */
public final class CrnTrainEvents {
    /** What {@link #fire} needs, resolved together or not at all. */
    private record Hooks(Class<?> event, Method getEvent, Method run) {}

    /** What {@link #describe} needs, resolved together or not at all. */
    private record Probe(Method trainData, Method initialized, Method preInit, Method predictions) {}

    /**
     * HOOKS must stay declared before PROBE, because resolveProbe reads HOOKS during class
     * initialisation.
     */
    private static final Hooks HOOKS = resolve();

    private static final Probe PROBE = resolveProbe();

    private CrnTrainEvents() {
    }

    /** Null without CRN, or if any of the looked-up members is missing. */
    private static Hooks resolve() {
        // When CRN is not loaded, this skips the class lookups and their debug log.
        if (!ModList.get().isLoaded("createrailwaysnavigator")) {
            return null;
        }
        try {
            final Class<?> event = Class.forName(
                    "de.mrjulsen.crn.event.events.TrainArrivalAndDepartureEvent");
            final Method getEvent = Class.forName("de.mrjulsen.crn.event.CRNEventsManager")
                    .getMethod("getEventOptional", Class.class);
            // The parameter types must match exactly (Train, Optional, primitive boolean).
            // Otherwise getMethod throws and every hook is unavailable.
            return new Hooks(event, getEvent, event.getMethod("run", Train.class, Optional.class,
                    boolean.class));
        } catch (final ReflectiveOperationException e) {
            LoconauticsConstants.LOGGER.debug("Railways Navigator arrival event lookup failed", e);
            return null;
        }
    }

    /** Null if any link of the lookup goes missing; {@link #describe} then reports "no navigator". */
    private static Probe resolveProbe() {
        // Without the event hooks the probe is never attempted, so describe reports "no
        // navigator".
        if (HOOKS == null) {
            return null;
        }
        try {
            final Class<?> data = Class.forName("de.mrjulsen.crn.data.train.TrainData");
            return new Probe(
                    Class.forName("de.mrjulsen.crn.data.train.TrainListener")
                            .getMethod("getTrainData", UUID.class),
                    data.getMethod("isInitialized"),
                    data.getMethod("isPreInitializationPhase"),
                    data.getMethod("getPredictions"));
        } catch (final ReflectiveOperationException e) {
            LoconauticsConstants.LOGGER.debug("Railways Navigator train data lookup failed", e);
            return null;
        }
    }

    /**
     * Navigator's view of a train id, for logging.
     *
     * @param trainId the train to look up
     * @return the probe's findings, or a sentence on why there are none
     */
    public static String describe(final UUID trainId) {
        if (PROBE == null) {
            return "no navigator";
        }
        try {
            // getTrainData is static, so it is invoked with a null receiver. An empty Optional
            // means CRN knows no such train.
            final Object data = ((Optional<?>) PROBE.trainData().invoke(null, trainId)).orElse(null);
            if (data == null) {
                return "no train data";
            }
            return "initialized=" + PROBE.initialized().invoke(data)
                    + " preInit=" + PROBE.preInit().invoke(data)
                    + " predictions=" + ((List<?>) PROBE.predictions().invoke(data)).size();
        } catch (final ReflectiveOperationException e) {
            // Reflection failures become text rather than exceptions, because this output only
            // feeds logging.
            return "probe failed: " + e.getMessage();
        }
    }

    /** The train arrived at a station. */
    public static void arrived(final Train shadow, final GlobalStation station) {
        fire(shadow, station, true);
    }

    /** The train has left one. */
    public static void departed(final Train shadow, final GlobalStation station) {
        fire(shadow, station, false);
    }

    private static void fire(final Train shadow, final GlobalStation station, final boolean arrival) {
        if (HOOKS == null) {
            return;
        }
        try {
            // The event is fetched on every fire, not cached. An empty Optional skips the call
            // silently.
            final Object event = ((Optional<?>) HOOKS.getEvent().invoke(null, HOOKS.event())).orElse(null);
            if (event != null) {
                // Optional.of needs a non-null station. A null station throws
                // NullPointerException, which the catch below does not handle.
                HOOKS.run().invoke(event, shadow, Optional.of(station), arrival);
            }
        } catch (final ReflectiveOperationException e) {
            LoconauticsConstants.LOGGER.debug("Railways Navigator arrival event failed", e);
        }
    }
}
