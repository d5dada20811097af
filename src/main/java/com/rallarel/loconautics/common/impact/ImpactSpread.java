package com.rallarel.loconautics.common.impact;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/**
 * Spread one car's impact down the consist.
 *
 * <p>The car that was struck is never the whole rake, so the hit is sent outward
 * along the coupling chain, scaled down by {@link #FALLOFF_PER_CAR} at every car it
 * reaches, and it stops once the speed change falls below {@link #MIN_SPEED_CHANGE}.
 */
public final class ImpactSpread {

    /**
     * Each hop keeps 70% of the previous car's share: 1.0, 0.7, 0.49, 0.343, so a 1.0 b/s hit
     * reaches the fourth car at about 0.34 b/s.
     */
    private static final double FALLOFF_PER_CAR = 0.7;
    /**
     * Cutoff in b/s. With a 1.0 b/s hit, scale 0.7^8 (about 0.058) still passes and 0.7^9 (about
     * 0.040) does not, so at most nine cars take part.
     */
    private static final double MIN_SPEED_CHANGE = 0.05;

    private ImpactSpread() {
    }

    /**
     * Walk outward from {@code struck} and add {@code deltaV} to every car reached.
     * The first car takes the full velocity; each neighbour after it takes
     * {@link #FALLOFF_PER_CAR} of the previous one. With {@code skipStruck} the
     * struck car itself is not hit again.
     */
    public static void spread(ServerLevel level, SableTrain struck, Vector3d deltaV,
                              boolean skipStruck) {
        // Without a car there is no sub level id to start the walk from.
        if (struck.car() == null) {
            return;
        }
        UUID startId = struck.car().subLevelId();
        LoconauticsConstants.LOGGER.info(
                "[issue283] spread from {} dv={} neighbours={} skipStruck={}",
                startId,
                String.format(Locale.ROOT, "%.2f", deltaV.length()),
                TrainConsist.neighbours(level, startId),
                skipStruck);
        Set<UUID> visited = new HashSet<>();
        Deque<Hop> queue = new ArrayDeque<>();
        queue.add(new Hop(startId, 1.0));

        while (!queue.isEmpty()) {
            Hop hop = queue.poll();
            // A car can be queued by several neighbours before it is polled. Breadth-first order
            // means the first poll has the fewest hops and so the largest scale, and later copies
            // are dropped here.
            if (!visited.add(hop.id())) {
                continue;
            }
            Vector3d carDeltaV = new Vector3d(deltaV).mul(hop.scale());
            // A car below the cutoff is not expanded either, so cars beyond it, which would get
            // even less, are never reached through it.
            if (carDeltaV.length() < MIN_SPEED_CHANGE) {
                continue;
            }
            // When skipped, the struck car is still marked visited and still passes the hit on to
            // its neighbours.
            if (!skipStruck || !hop.id().equals(startId)) {
                hit(level, hop.id(), carDeltaV);
            }
            for (UUID next : TrainConsist.neighbours(level, hop.id())) {
                if (!visited.contains(next)) {
                    queue.add(new Hop(next, hop.scale() * FALLOFF_PER_CAR));
                }
            }
        }
    }

    /**
     * One response per car: a throw-off when the change reaches the derail speed, a free push when
     * the car is already derailed or isPhysics, otherwise recoil kept along the rail.
     */
    private static void hit(ServerLevel level, UUID id, Vector3d deltaV) {
        SableTrain car = SableTrainRegistry.bySubLevel(id);
        ServerSubLevel sub = SubLevelData.resolve(level, id);
        // Ghost cars and cars with no resolved body take nothing, but the walk has already queued
        // their neighbours.
        if (car == null || sub == null || car.isGhost() || car.car() == null) {
            LoconauticsConstants.LOGGER.info(
                    "[issue283] car {} skipped train={} sub={} ghost={}",
                    id, car != null, sub != null, car != null && car.isGhost());
            return;
        }

        double change = deltaV.length();
        LoconauticsConstants.LOGGER.info(
                "[issue283] car {} takes {} b/s derails={}",
                id,
                String.format(Locale.ROOT, "%.2f", change),
                TrainImpacts.derails(change));
        if (TrainImpacts.derails(change)) {
            TrainImpacts.throwOff(car, sub, deltaV);
        } else if (car.isDerailed() || car.isPhysics()) {
            TrainKnockback.applyKnockbackNow(car, deltaV);
        } else {
            TrainKnockback.applyRailRecoil(car, deltaV);
        }
    }

    /** One pending car: who to hit, and how much of the velocity is left. */
    private record Hop(UUID id, double scale) {
    }
}
