package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainLength;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Per-train diff cache for {@link SableTrainSyncPacket}: unchanged ticks send
 *  nothing. A value that just settled to zero always counts as a change, one
 *  last packet to idle the client. */
public final class TrainSyncCache {
    /**
     * Every map and set below holds the values of the last broadcast, keyed by train id; a missing
     * entry means the train was never sent and forces a broadcast.
     */
    private TrainSyncCache() {
    }

    static final Map<UUID, Double> SYNCED_SPEED = new HashMap<>();
    static final Map<UUID, Double> SYNCED_WHEELDRIVE = new HashMap<>();
    static final Set<UUID> SYNCED_DERAILED = new HashSet<>();
    static final Set<UUID> SYNCED_BRAKED = new HashSet<>();
    static final Map<UUID, Integer> SYNCED_OFFTRACK = new HashMap<>();
    /** Last broadcast consist length, also read by {@link #syncedConsistLength}. */
    static final Map<UUID, Double> SYNCED_CONSIST = new HashMap<>();
    static final Map<UUID, Map<BlockPos, Double>> SYNCED_DRIVEN = new HashMap<>();
    static final Map<UUID, Set<BlockPos>> SYNCED_SLIPPING = new HashMap<>();
    /** The slip friction factor and the geared top rate, tracked per train. */
    static final Map<UUID, Double> SYNCED_SLIP = new HashMap<>();
    static final Map<UUID, Double> SYNCED_TOP = new HashMap<>();

    /** Drops cache entries for trains that are not in {@code live}. */
    static void retain(Set<UUID> live) {
        // Call with the ids of all live trains; otherwise entries of trains that are gone stay in
        // every map.
        SYNCED_SPEED.keySet().retainAll(live);
        SYNCED_WHEELDRIVE.keySet().retainAll(live);
        SYNCED_DERAILED.retainAll(live);
        SYNCED_BRAKED.retainAll(live);
        SYNCED_OFFTRACK.keySet().retainAll(live);
        SYNCED_CONSIST.keySet().retainAll(live);
        SYNCED_DRIVEN.keySet().retainAll(live);
        SYNCED_SLIPPING.keySet().retainAll(live);
        SYNCED_SLIP.keySet().retainAll(live);
        SYNCED_TOP.keySet().retainAll(live);
    }

    /** Last consist length broadcast for {@code train} (server-side), live
        computation as the fallback for trains the cache has not seen. */
    public static double syncedConsistLength(SableTrain train) {
        // The fallback result is not cached, so until the first sync every call remeasures.
        Double known = SYNCED_CONSIST.get(train.id());
        return known != null ? known : TrainLength
                .consistLength(train.level(), train.car().subLevelId());
    }

    /**
     * Any change past tolerance, or any missing cache entry, sends a packet. All entries are then
     * rewritten together, so the cache always mirrors the last packet.
     */
    static void sync(SableTrain train) {
        double speed = train.speed();
        double wheelDrive = train.wheelDrive();
        boolean derailed = train.isDerailed();
        boolean braked = train.brakeHard();
        int offTrack = train.offTrackBogeyCount();
        Double last = SYNCED_SPEED.get(train.id());
        Double lastWheel = SYNCED_WHEELDRIVE.get(train.id());
        boolean lastDerailed = SYNCED_DERAILED.contains(train.id());
        boolean lastBraked = SYNCED_BRAKED.contains(train.id());
        Integer lastOffTrack = SYNCED_OFFTRACK.get(train.id());
        Map<BlockPos, Double> driven = train.drivenBogeys();
        Set<BlockPos> slipping = train.slippingBogeys();
        double slip = train.slipFactor();
        Double lastSlip = SYNCED_SLIP.get(train.id());
        double top = TrainPropulsion.gearedTopBpt(train);
        Double lastTop = SYNCED_TOP.get(train.id());
        // The consist length is remeasured once a second; in between the last synced value stands in.
        Double lastConsist = SYNCED_CONSIST.get(train.id());
        // Remeasures on every 20th game tick, or when nothing is cached yet. For example, tick 40
        // remeasures and ticks 41 to 59 reuse that value.
        double consist = lastConsist != null && train.level().getGameTime() % 20 != 0
                ? lastConsist
                : TrainLength.consistLength(train.level(), train.car().subLevelId());
        // Nothing moved past its tolerance: skip the broadcast. Speed and wheel drive
        // count as changed when they just settled to zero.
        if (last != null && Math.abs(last - speed) < 4e-3 && !settledToZero(last, speed)
                && lastWheel != null && Math.abs(lastWheel - wheelDrive) < 4e-3
                && !settledToZero(lastWheel, wheelDrive)
                && derailed == lastDerailed && braked == lastBraked
                && lastOffTrack != null && lastOffTrack == offTrack
                && lastSlip != null && Math.abs(lastSlip - slip) < 0.01
                && lastTop != null && Math.abs(lastTop - top) <= lastTop * 0.01
                && lastConsist != null && Math.abs(lastConsist - consist) < 0.01
                && slipping.equals(SYNCED_SLIPPING.getOrDefault(train.id(), Set.of()))
                && sameDriven(SYNCED_DRIVEN.get(train.id()), driven)) {
            // Speed, wheel drive and driven bogeys allow 4e-3 and slip and consist allow 0.01. The
            // top rate allows 1 percent of its last value, so a last value of 2.0 tolerates 0.02.
            return;
        }
        // The train's collections are copied, so the snapshot does not follow later changes to
        // them.
        SYNCED_DRIVEN.put(train.id(), new LinkedHashMap<>(driven));
        SYNCED_SLIPPING.put(train.id(), Set.copyOf(slipping));
        SYNCED_SLIP.put(train.id(), slip);
        SYNCED_TOP.put(train.id(), top);
        SYNCED_SPEED.put(train.id(), speed);
        SYNCED_WHEELDRIVE.put(train.id(), wheelDrive);
        SYNCED_OFFTRACK.put(train.id(), offTrack);
        SYNCED_CONSIST.put(train.id(), consist);
        if (derailed) {
            SYNCED_DERAILED.add(train.id());
        } else {
            SYNCED_DERAILED.remove(train.id());
        }
        if (braked) {
            SYNCED_BRAKED.add(train.id());
        } else {
            SYNCED_BRAKED.remove(train.id());
        }
        // Broadcast only after the cache is updated, so the next tick compares against what was
        // just sent.
        SableTrainSyncPacket.broadcast(train);
    }

    /**
     * Near zero (below 1e-3) and not equal to the last value. For example, 0.003 to 0.0 is inside
     * the 4e-3 tolerance but still counts. A repeated exact zero is false, so a resting train
     * stops sending.
     */
    private static boolean settledToZero(double last, double now) {
        return Math.abs(now) < 1e-3 && last != now;
    }

    private static boolean sameDriven(Map<BlockPos, Double> last, Map<BlockPos, Double> now) {
        // Null means nothing was sent yet. With equal sizes, finding every current key in the last
        // map means the key sets match.
        if (last == null || last.size() != now.size()) {
            return false;
        }
        for (Map.Entry<BlockPos, Double> entry : now.entrySet()) {
            Double previous = last.get(entry.getKey());
            if (previous == null || Math.abs(previous - entry.getValue()) >= 4e-3
                    || settledToZero(previous, entry.getValue())) {
                return false;
            }
        }
        return true;
    }
}
