package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.trainphysics.SableTrain;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Routes train events to the registered ComputerCraft targets.
 */
public final class CcEvents {
    /** A receiver of train events, watching one train or the whole network. */
    public interface Target {
        /** The train this target watches. */
        UUID watchedTrain();

        /**
         * In the per-train queue, every target receives the same array instance.
         */
        void queue(String event, Object[]  arguments);

        /** Whether this target watches {@code trainId}. */
        default boolean watches(UUID trainId) { return trainId.equals(watchedTrain()); }

        /** Whether this target hears the events of every train and the broadcasts. */
        default boolean watchesNetwork() { return false; }
    }

    /** Registered targets; queuing iterates over a copy. */
    private static final Set<Target> TARGETS = new LinkedHashSet<>();

    private CcEvents() {}

    public static void register(Target target) { TARGETS.add(target); }

    public static void unregister(Target target) { TARGETS.remove(target); }

    /** Queues an event for the train, if there is one. */
    public static void queue(SableTrain train, String event, Object... extra) {
        if (train != null) queue(train.id(), event, extra);
    }

    /** Queues an event on every network-wide target only, without a train id in front. */
    public static void broadcast(String event, Object... arguments) {
        if (TARGETS.isEmpty()) return;
        // Iterates over a copy, so a target may register or unregister while events are being
        // delivered.
        for (Target target : new ArrayList<>(TARGETS)) {
            if (target.watchesNetwork()) target.queue(event, arguments);
        }
    }

    /** Whether any target hears the whole network. */
    public static boolean anyWatchesNetwork() {
        for (Target target : TARGETS) {
            if (target.watchesNetwork()) return true;
        }
        return false;
    }

    /** Queues an event, with the train id as its first argument, on every target watching the
     *  train or the whole network. */
    public static void queue(UUID id, String event, Object... extra) {
        // An event with a null id is dropped, and the arguments array is not built when nobody
        // listens.
        if (TARGETS.isEmpty() || id == null) return;
        Object[] arguments = new Object[extra.length + 1];
        arguments[0] = id.toString();
        System.arraycopy(extra, 0, arguments, 1, extra.length);
        for (Target target : new ArrayList<>(TARGETS)) {
            // A target that both watches the train and watches the network hears the event once.
            if (target.watches(id) || target.watchesNetwork()) target.queue(event, arguments);
        }
    }
}
