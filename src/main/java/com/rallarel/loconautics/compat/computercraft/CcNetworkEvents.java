package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.signal.TrainSignals;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Internal hook that turns polled track state into network events: a throttled scan diffs
 * the known trains, the trains in each SignalEdgeGroup and the signal states against the
 * last seen snapshot, and broadcasts the changes. Does nothing while no computer watches
 * the network.
 */
public final class CcNetworkEvents {
    // How often the track is scanned, in ticks.
    private static final int SCAN_INTERVAL = 4;

    // Last seen signal states, keyed by "boundaryId#side".
    private static final Map<String, String> SIGNAL_STATES = new HashMap<>();
    // Last seen trains per block.
    private static final Map<UUID, Set<UUID>> BLOCK_TRAINS = new HashMap<>();
    // Trains alive on the previous scan.
    private static final Set<UUID> KNOWN_TRAINS = new HashSet<>();

    private static int counter;
    // Until the first scan primes the snapshot, trains and occupants already present
    // are recorded without firing added/occupied events.
    private static boolean primed;

    private CcNetworkEvents() {
    }

    /**
     * Runs once per server tick. A scan happens only on every SCAN_INTERVAL-th tick that has a
     * watcher, so events lag their cause by up to three ticks.
     */
    public static void tick() {
        if (!CcEvents.anyWatchesNetwork()) {
            // Keep the snapshot empty while nobody listens: a scan shortly after the first
            // attach must not fire for edges that happened during the quiet time.
            SIGNAL_STATES.clear();
            BLOCK_TRAINS.clear();
            KNOWN_TRAINS.clear();
            primed = false;
            return;
        }
        // The counter advances even when RAILWAYS is null, so skipped ticks still count toward the
        // interval.
        if (counter++ % SCAN_INTERVAL != 0 || Create.RAILWAYS == null) {
            return;
        }
        CcNetwork.Fleet fleet = CcNetwork.fleet();
        // primed is set only after all three scans, so the first scan after a watcher appears
        // records trains and occupants without firing. Removal and clearing events need no primed
        // check, because an empty snapshot has nothing to remove.
        scanTrains(fleet);
        scanBlocks(fleet);
        scanSignals();
        primed = true;
    }

    private static void scanTrains(CcNetwork.Fleet fleet) {
        Set<UUID> now = new HashSet<>();
        for (SableTrain train : fleet.trains()) {
            now.add(train.id());
            // add returns true only for an id not yet known. Recording happens even before
            // priming; only the event is held back.
            if (KNOWN_TRAINS.add(train.id()) && primed) {
                CcEvents.broadcast("train_added", train.id().toString());
            }
        }
        // Iterates a copy so entries can be removed from KNOWN_TRAINS inside the loop.
        for (UUID gone : new ArrayList<>(KNOWN_TRAINS)) {
            if (!now.contains(gone)) {
                KNOWN_TRAINS.remove(gone);
                CcEvents.broadcast("train_removed", gone.toString());
            }
        }
    }

    private static void scanBlocks(CcNetwork.Fleet fleet) {
        Set<UUID> seen = new HashSet<>();
        for (SignalEdgeGroup group : new ArrayList<>(Create.RAILWAYS.signalEdgeGroups.values())) {
            Set<UUID> now = new HashSet<>();
            for (UUID car : TrainSignals.occupantsOf(group.id)) {
                // Cars with no owner in the fleet are skipped. Several cars of one train collapse
                // into a single train id.
                UUID train = fleet.ownerOfCar().get(car);
                if (train != null) {
                    now.add(train);
                }
            }
            Set<UUID> before = BLOCK_TRAINS.getOrDefault(group.id, Set.of());
            for (UUID train : now) {
                if (primed && !before.contains(train)) {
                    CcEvents.broadcast("block_occupied", group.id.toString(), train.toString());
                }
            }
            for (UUID train : before) {
                if (!now.contains(train)) {
                    CcEvents.broadcast("block_cleared", group.id.toString(), train.toString());
                }
            }
            // Blocks that end up empty are dropped here. The retainAll below then drops blocks
            // that are no longer in signalEdgeGroups at all, without firing block_cleared for
            // them.
            if (now.isEmpty()) {
                BLOCK_TRAINS.remove(group.id);
            } else {
                BLOCK_TRAINS.put(group.id, now);
                seen.add(group.id);
            }
        }
        BLOCK_TRAINS.keySet().retainAll(seen);
    }

    private static void scanSignals() {
        Set<String> seen = new HashSet<>();
        for (TrackGraph graph : new ArrayList<>(Create.RAILWAYS.trackNetworks.values())) {
            for (SignalBoundary signal : graph.getPoints(EdgePointType.SIGNAL)) {
                for (boolean primary : new boolean[]{true, false}) {
                    // A side with no signal block entity is never added to seen, so any state
                    // stored for it is dropped at the end of the scan.
                    if (signal.blockEntities.get(primary).isEmpty()) {
                        continue;
                    }
                    // Example key: a boundary id followed by "#1" for the primary side or "#2" for
                    // the other.
                    String key = signal.getId() + (primary ? "#1" : "#2");
                    String state = CcNetwork.stateOf(signal, primary);
                    seen.add(key);
                    String before = SIGNAL_STATES.put(key, state);
                    // A side seen for the first time has no previous state and fires nothing. For
                    // this reason signals need no primed check.
                    if (before != null && !before.equals(state)) {
                        CcEvents.broadcast("signal_changed", signal.getId().toString(),
                                primary ? 1 : 2, state, before);
                    }
                }
            }
        }
        SIGNAL_STATES.keySet().retainAll(seen);
    }
}
