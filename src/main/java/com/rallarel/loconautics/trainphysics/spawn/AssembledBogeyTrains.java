package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.BogeyGroundDrop;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Turns a streamed sub-level that holds bogeys into a train.
 *
 * <p>Sub-levels are queued as they stream in and examined on the server tick. A plot holding a
 * bogey becomes a train on rail when a car can be built from its bogeys, otherwise a trackless
 * car that starts derailed.</p>
 */
public final class AssembledBogeyTrains {

    // Streamed sub-levels awaiting recognition, deduped by sub-level id. Drained on the server tick.
    private static final Map<UUID, ServerLevel> PENDING = new LinkedHashMap<>();

    private AssembledBogeyTrains() {}

    /** Queues a streamed sub-level for recognition; safe to call from another thread. */
    public static void queue(ServerLevel level, ServerSubLevel sub) {
        // The lock guards the map because queue may be called off the server thread.
        synchronized (PENDING) {
            // Re-queuing an id keeps its original place in the order but stores the latest level.
            PENDING.put(sub.getUniqueId(), level);
        }
    }

    /** Forms a train for each pending sub-level that holds a bogey and is not already spoken for. */
    public static void processPending() {
        Map<UUID, ServerLevel> batch;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
            // Copy and clear under the lock, then build outside it, so queue never waits on train
            // building. Sub-levels queued meanwhile wait for the next tick.
            batch = new LinkedHashMap<>(PENDING);
            PENDING.clear();
        }
        for (Map.Entry<UUID, ServerLevel> pending : batch.entrySet()) {
            ServerSubLevel sub = SubLevelData.resolve(pending.getValue(), pending.getKey());
            if (sub == null || isSpokenFor(sub)) {
                continue; // gone, or already a train, a ghost-wheel body or a portal twin
            }
            List<BlockPos> bogeys = SubLevelSplitWatcher.scanBogeyPlotPositions(sub.getPlot());
            // Only the first bogey found sets the rail direction.
            if (bogeys.isEmpty() || !toTrain(pending.getValue(), sub, bogeys.get(0))) {
                continue; // no bogey in the plot, or no usable car
            }
            // Cleared only once a train was actually formed.
            liftGroundDrop(sub, bogeys);
        }
    }

    // Clears the ground-drop flag on each bogey block entity of the new train.
    private static void liftGroundDrop(ServerSubLevel sub, List<BlockPos> bogeys) {
        for (BlockPos pos : bogeys) {
            if (sub.getLevel().getBlockEntity(pos) instanceof AbstractBogeyBlockEntity bogey) {
                BogeyGroundDrop.set(bogey, false);
            }
        }
    }

    // A plot is spoken for when it is already a registered train, a ghost-wheel body, or a portal twin.
    private static boolean isSpokenFor(ServerSubLevel sub) {
        UUID id = sub.getUniqueId();
        return SableTrainRegistry.bySubLevel(id) != null
                || GhostWheelBodies.isWheelBody(id)
                || PortalTwins.isTwin(sub);
    }

    // Builds the plot into a registered train: on rail when a car can be built from its bogeys,
    // otherwise as a trackless car marked derailed. Returns false when no car could be built.
    private static boolean toTrain(ServerLevel level, ServerSubLevel sub, BlockPos firstBogey) {
        // Builds from empty lists and nulls, so nothing but the plot scan feeds this car.
        SableTrain.Car car = SubLevelSplitWatcher.buildCarFromSubLevelScan(
                level, sub, TracklessCars.railDirection(sub, firstBogey),
                new ArrayList<>(), null, null, null, new ArrayList<>());
        // No car on rail: fall back to a trackless car.
        boolean railed = car != null;
        if (!railed) {
            car = TracklessCars.build(sub);
        }
        if (car == null) {
            return false;
        }
        SableTrain train = new SableTrain(UUID.randomUUID(), level, car, false);
        if (!railed) {
            train.setDerailedQuiet(true);
        }
        // Registered before naming, persisting and broadcasting, which all follow in this order.
        SableTrainRegistry.register(train);
        SableTrainSpawner.nameCar(level, car, SableTrainSpawner.defaultTrainName());
        SubLevelSplitWatcher.ensureObserver(level);
        SableTrainPersistence.persist(train);
        SableTrainSyncPacket.broadcast(train);
        LoconauticsConstants.LOGGER.info(
                "[sabletrain] assembled body {} became train {}, {} bogey(s), {}",
                sub.getUniqueId(), train.id(), car.bogeys().size(),
                railed ? "on rail" : "trackless and derailed");
        BogeyPlotChanges.traceTilt("became train", train);
        return true;
    }
}
