package com.rallarel.loconautics.trainphysics.rail;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Remembers the exit taken at each junction so the following bogeys take the same one. */
public final class TurnMemory {
    /** A junction's pick survives two and a half minutes idle. */
    private static final long LIFETIME_MILLIS = 150000L;

    /** Who crossed. */
    public record BogeyId(UUID car, @Nullable BlockPos bogey) {}

    /** A junction is entered from one node toward another, heading one way. */
    private record Junction(
        TrackNodeLocation from,
        TrackNodeLocation at,
        boolean forward
    ) {}

    /** The exit chosen at a junction and the bogeys that have taken it. */
    private static final class Pick {
        final TrackNodeLocation exit;
        final Set<BogeyId> crossed = new HashSet<>();
        long stamp;

        Pick(TrackNodeLocation exit, long stamp) {
            this.exit = exit;
            this.stamp = stamp;
        }
    }

    /**
     * Keyed by entry node, junction node and direction. Entries leave on expiry, when settled by
     * enough bogeys, or when replaced by a fresh pick.
     */
    private final Map<Junction, Pick> dynamic = new HashMap<>();

    /**
     * Distinct bogeys expected through each junction, clamped to at least 1 by setPlan. With the
     * default of 1, every pick is dropped as soon as it is made.
     */
    private int legs = 1;

    /** The tick this consist's plan was taken at. */
    private long plannedTick = Long.MIN_VALUE;

    private Vec3 planIntent;

    private List<Couple<TrackNode>> plannedRoute;

    /**
     * Stale until setPlan is called with this same tick. The Long.MIN_VALUE start makes the first
     * query stale for any ordinary tick.
     */
    public boolean planStale(long tick) {
        return plannedTick != tick;
    }

    /** Collects the plan from one placement pass. */
    public void setPlan(
        long tick,
        int legs,
        @Nullable Vec3 intent,
        @Nullable List<Couple<TrackNode>> route) {
        plannedTick = tick;
        this.legs = Math.max(1, legs);
        planIntent = intent;
        plannedRoute = route;
    }

    /** Where this pass wishes to go, or null when unknown. */
    @Nullable
    public Vec3 intent() {
        return planIntent;
    }

    /** The planner's route, or null when there is none. */
    @Nullable
    public List<Couple<TrackNode>> route() {
        return plannedRoute;
    }

    /** A bogey backing out over a junction no longer counts as having crossed it. */
    public void unwind(TrackEdge leaving, boolean forward, BogeyId self) {
        // Only backward movement unwinds. Dropping self lets the same pick steer this bogey again
        // when it next goes forward.
        if (forward || leaving == null || this.dynamic.isEmpty()) {
            return;
        }
        TrackNodeLocation at = leaving.node1.getLocation();
        TrackNodeLocation exit = leaving.node2.getLocation();
        for (Map.Entry<Junction, Pick> entry : this.dynamic.entrySet()) {
            // Matches on junction node and exit only, so picks from either entry node and either
            // direction are unwound.
            if (entry.getKey().at().equals(at) && entry.getValue().exit.equals(exit)) {
                entry.getValue().crossed.remove(self);
            }
        }
    }

    /**
     * Settles one bogey's transition through a junction, returning the leg
     * it takes.
     */
    public Map.Entry<TrackNode, TrackEdge> settle(
        TrackEdge leaving,
        boolean forward,
        List<Map.Entry<TrackNode, TrackEdge>> legs,
        Map.Entry<TrackNode, TrackEdge> fallback,
        @Nullable Map.Entry<TrackNode, TrackEdge> planned,
        BogeyId self) {
        Junction key = new Junction(
            leaving.node1.getLocation(),
            leaving.node2.getLocation(),
            forward);
        long now = System.currentTimeMillis();
        Pick pick = this.dynamic.get(key);

        // A pick long carried is a memory, not a commitment.
        if (pick != null && now - pick.stamp > LIFETIME_MILLIS) {
            this.dynamic.remove(key);
            pick = null;
        }

        // Follow the exit already taken by an earlier bogey.
        if (pick != null && !pick.crossed.contains(self)) {
            // If the remembered exit is not among the offered legs, this falls through and the
            // pick is overwritten.
            for (Map.Entry<TrackNode, TrackEdge> leg : legs) {
                if (leg.getKey().getLocation().equals(pick.exit)) {
                    pick.crossed.add(self);
                    pick.stamp = now;
                    conclude(key, pick);
                    return leg;
                }
            }
        }

        Map.Entry<TrackNode, TrackEdge> taken;

        // Take the plan's chosen leg, or the bogey's own choice without a plan.
        taken = planned != null ? planned : fallback;

        Pick record = new Pick(taken.getKey().getLocation(), now);
        record.crossed.add(self);
        this.dynamic.put(key, record);
        conclude(key, record);
        return taken;
    }

    /** A pick that served every expected bogey is forgotten. */
    private void conclude(Junction key, Pick pick) {
        // Counts distinct bogeys. With legs 4, the fourth different bogey removes the pick.
        if (pick.crossed.size() >= this.legs) {
            this.dynamic.remove(key);
        }
    }
}
