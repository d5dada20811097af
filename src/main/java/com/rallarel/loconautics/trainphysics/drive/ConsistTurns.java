/*
 * Keeps one TurnMemory per consist, keyed by its smallest member UUID. It refreshes that memory's
 * plan when it goes stale, using the consist's bogey count and the steering intent and route of
 * one governing driver. retain prunes memories whose key is no longer live.
 */
package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.TurnMemory;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.graph.TrackNode;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class ConsistTurns {

    /**
     * Survives between calls; entries are removed only by retain.
     */
    private static final Map<UUID, TurnMemory> MEMORIES = new HashMap<>();

    private ConsistTurns() {
    }

    static void retain(Set<UUID> liveSubLevels) {
        MEMORIES.keySet().retainAll(liveSubLevels);
    }

    /**
     * The cached consist plus the car's own sub-level, so a lone car still forms a one-member set.
     */
    static Set<UUID> members(SableTrain train) {
        Set<UUID> ids = new HashSet<>(train.consistCache());
        ids.add(train.car().subLevelId());
        return ids;
    }

    static TurnMemory memoryFor(SableTrain train) {
        Set<UUID> ids = members(train);
        // Every member resolves to the same smallest UUID, so all cars of a consist share one
        // memory.
        UUID key = ids.stream().min(Comparator.naturalOrder())
                .orElse(train.car().subLevelId());
        TurnMemory memory = MEMORIES.computeIfAbsent(key, owner -> new TurnMemory());
        long tick = train.level().getGameTime();
        if (memory.planStale(tick)) {
            // The plan counts each member's bogeys plus one, e.g. two cars with two bogeys each
            // give 6; unregistered members add nothing.
            int bogeys = 0;
            for (UUID id : ids) {
                SableTrain member = SableTrainRegistry.bySubLevel(id);
                if (member != null && member.car() != null) {
                    bogeys += member.car().bogeys().size() + 1;
                }
            }
            SableTrain driver = governing(train);
            Direction intent = driver == null ? null : driver.steerIntent();
            memory.setPlan(tick, bogeys,
                    intent == null ? null : new Vec3(intent.getStepX(), 0.0, intent.getStepZ()),
                    driver == null ? null : routeOf(driver));
        }
        return memory;
    }

    @Nullable
    static SableTrain governing(SableTrain train) {
        List<SableTrain> drivers = new ArrayList<>();
        for (UUID id : members(train)) {
            SableTrain member = SableTrainRegistry.bySubLevel(id);
            if (member != null && member.car() != null && member.car().subLevelId() != null
                    && isDriver(member)) {
                drivers.add(member);
            }
        }
        if (drivers.isEmpty()) {
            return null;
        }

        // false sorts before true, so drivers with nonzero steer input come first, then those with
        // a route, with the smallest UUID breaking ties.
        drivers.sort(Comparator
                .comparing((SableTrain d) -> steerInput(d) == 0)
                .thenComparing(d -> routeOf(d) == null)
                .thenComparing(d -> d.car().subLevelId()));
        return drivers.get(0);
    }

    static boolean isDriver(SableTrain train) {
        // Ghost cars qualify only when not derailed, not simulated as physics bodies and schedule
        // driven; other cars defer to the steering leader check.
        return train.isGhost()
                ? !train.isDerailed() && !train.isPhysics() && train.isScheduleDriven()
                : TrainSteering.isDrivenLeader(train);
    }

    private static int steerInput(SableTrain train) {
        // Ghosts and cars without a resolvable drive source report no steer input.
        if (train.isGhost()) {
            return 0;
        }
        ServerSubLevel sub = SubLevelData.resolve(
                train.level(), train.car().subLevelId());
        TrainDriveSource axle = sub == null ? null : TrainPropulsion.driveSourceIn(sub);
        return axle == null ? 0 : axle.getSteerInput();
    }

    @Nullable
    private static List<Couple<TrackNode>> routeOf(SableTrain train) {
        // The first bogey with a non-empty remaining path wins, then the carriage's path; empty
        // paths become null.
        for (SableTrain.Bogey bogey : train.car().bogeys()) {
            List<Couple<TrackNode>> path =
                    bogey.rail() == null ? null : bogey.rail().remainingPath();
            if (path != null && !path.isEmpty()) {
                return path;
            }
        }
        RailCarriage span = train.car().carriage();
        List<Couple<TrackNode>> path =
                span == null ? null : span.remainingPath();
        return path != null && !path.isEmpty() ? path : null;
    }
}
