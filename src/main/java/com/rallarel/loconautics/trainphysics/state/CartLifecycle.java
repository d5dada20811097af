package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The one dispatcher for cart-keyed state invalidation. Stores register a
 * {@link CartStateStore}; every place that moves, drops, reshapes or forgets a
 * cart fires a {@link CartEvent} here, and every registered store is told.
 */
public final class CartLifecycle {

    /** Every store, in registration order. */
    private static final List<CartStateStore> STORES = new ArrayList<>();

    private static final int ROUTE_WATCH_NEAR_TICKS = 40;
    private static final int ROUTE_WATCH_FAR_TICKS = 200;

    private CartLifecycle() {}

    public static void register(CartStateStore... stores) {
        // Stores are appended without a duplicate check, so a store registered twice is told every
        // event twice. A null argument makes List.of throw.
        STORES.addAll(List.of(stores));
    }

    /** Stale-state watcher; defaults to the debug config flag. */
    private static volatile boolean watching = LoconauticsConfig.DEBUG;
    public static boolean watching() { return watching; }
    public static void setWatching(boolean on) { watching = on; }

    /**
     * Releases the cart's ghost-wheel bodies and forgets its driver body state
     * before a teleport.
     */
    public static void beforeTeleport(SableTrain train) {
        GhostWheelBodies.releaseAll(train);
        SableTrainDriver.forgetBodyState(train);
    }

    /**
     * A cart's cached state is invalid for {@code event}: every registered store
     * forgets it under the car's sub-level id. No-op for cars without a sub-level.
     */
    public static void fire(SableTrain train, CartEvent event) {
        // Without a sub-level, no store forgets anything, no pose settle starts and nothing is
        // traced.
        if (train.car() == null || train.car().subLevelId() == null) return;
        UUID id = train.id();
        UUID subLevel = train.car().subLevelId();

        // Which stores were still holding state before this clear.
        String held = String.join(",", holders(id, subLevel, false, event));
        // Stores are told in registration order.
        for (CartStateStore s : STORES) s.forget(train, subLevel, event);

        // Shape-change events are traced.
        if (event == CartEvent.RESHAPED
                || event == CartEvent.SPLIT
                || event == CartEvent.MERGED) {
            com.rallarel.loconautics.trainphysics.station.ConsistNose
                    .traceShapeChange(train, event);
            com.rallarel.loconautics.trainphysics.spawn.BogeyPlotChanges
                    .traceTilt(event.name(), train);
        }
        // A move starts a 20-tick pose settle.
        if (event.moved()) train.beginPoseSettle(20);
        LoconauticsConstants.TRACE.warn("[cartreset] cart={} event={} held={}", id, event, held);
        // Watch mode: after the clear, report every clearing store that still
        // describes the cart.
        if (watching) {
            // Stores whose clears(event) is false keep state for this event on purpose, so only
            // clearing stores are checked here.
            for (String name : holders(id, subLevel, true, event)) {
                LoconauticsConstants.LOGGER.warn(
                        "[cartstate] stale {} after {}: {}", name, event,
                        describeOne(name, id, subLevel));
            }
        }
        // Trace the scheduler route now and again a few ticks later.
        if (event == CartEvent.RELOCATED || event == CartEvent.TELEPORTED) {
            logRoute(train, "at move");
            // The route is logged three times: now, then 40 ticks and 200 ticks later.
            watchRoute(train, ROUTE_WATCH_NEAR_TICKS);
            watchRoute(train, ROUTE_WATCH_FAR_TICKS);
        }
    }

    /** Every store's description of the cart's live state — observation only. */
    public static List<String> describe(SableTrain train) {
        List<String> lines = new ArrayList<>();
        UUID subLevel = train.car() == null ? null : train.car().subLevelId();
        if (subLevel == null) return lines;
        for (CartStateStore s : STORES) {
            String d = s.describe(train.id(), subLevel);
            // Stores that hold nothing for the cart are left out.
            if (!d.isEmpty()) lines.add(nameOf(s) + ": " + d);
        }
        return lines;
    }

    private static List<String> holders(UUID id, UUID subLevel, boolean onlyClearing, CartEvent event) {
        List<String> names = new ArrayList<>();
        for (CartStateStore s : STORES) {
            if (onlyClearing && !s.clears(event)) continue;
            if (!s.describe(id, subLevel).isEmpty()) names.add(nameOf(s));
        }
        return names;
    }

    private static String describeOne(String name, UUID id, UUID subLevel) {
        for (CartStateStore s : STORES) {
            // Names come from nameOf, so when two stores share a name, the first registered
            // store's description is returned.
            if (nameOf(s).equals(name)) return s.describe(id, subLevel);
        }
        return "";
    }

    private static String nameOf(CartStateStore s) {
        // Anonymous implementations are named after their enclosing class.
        Class<?> owner = s.getClass().getEnclosingClass();
        // Anonymous stores declared in the same class share one name.
        return (owner == null ? s.getClass() : owner).getSimpleName();
    }

    /** Re-logs the scheduler route {@code ticksAfter} ticks later. */
    private static void watchRoute(SableTrain train, int ticksAfter) {
        net.minecraft.server.MinecraftServer server = train.level().getServer();
        // The task is queued for the absolute tick now + ticksAfter. The lambda keeps the train
        // reference until then.
        server.tell(new net.minecraft.server.TickTask(
                server.getTickCount() + ticksAfter,
                () -> logRoute(train, "after " + ticksAfter + " ticks")));
    }

    private static void logRoute(SableTrain train, String when) {
        com.rallarel.loconautics.content.schedule.SableScheduleRuntime rt =
                com.rallarel.loconautics.content.schedule.SableScheduleRuntime.get(train.id());
        com.simibubi.create.content.trains.station.GlobalStation target =
                rt == null ? null : rt.targetStation();
        LoconauticsConstants.TRACE.warn(
                "[relocreset] cart={} {} target={} runtimeState={} heldReason={} signalHeld={} signalGroups={} stationState={}",
                train.id(), when, target == null ? "none" : target.name,
                rt == null ? "none" : rt.state,
                rt == null ? "none" : rt.heldReason(),
                com.rallarel.loconautics.trainphysics.signal.TrainSignals.isHeld(train.id()),
                com.rallarel.loconautics.trainphysics.signal.TrainSignals.groupsOf(train.id()).size(),
                train.stationState());
    }
}
