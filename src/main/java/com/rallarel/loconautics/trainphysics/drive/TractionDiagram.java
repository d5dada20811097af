package com.rallarel.loconautics.trainphysics.drive;

import com.rallarel.loconautics.trainphysics.SableTrain;

import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Records one drive impulse as point forces at the driven bogeys, for the propulsion
 * force diagram.
 */
final class TractionDiagram {
    private TractionDiagram() {}

    /**
     * @param localImpulse the body-local drive impulse
     * @param massKg the car's mass
     * @param totalMassKg the consist mass the impulse is scaled up to
     */
    static void record(ServerSubLevel sub, SableTrain t, Vector3dc localImpulse, double massKg, double totalMassKg) {
        // Guards the division by massKg below.
        if (massKg <= 0.0)
            return;
        Map<BlockPos, Double> driven = t.drivenBogeys();
        // No driven bogeys or no per-force tracking means nothing is recorded.
        if (driven.isEmpty() || !sub.isTrackingIndividualQueuedForces())
            return;

        // Split across the larger of this car's and the consist's driven bogeys.
        int axles = Math.max(driven.size(), consistDrivenBogeys(t));
        // Example: a 20,000 kg car in a 60,000 kg consist with 2 axles gives each bogey 1.5× the
        // local impulse.
        double share = totalMassKg / massKg / axles;
        QueuedForceGroup fg = sub.getOrCreateQueuedForceGroup(ForceGroups.PROPULSION.get());
        BlockPos center = sub.getPlot().getCenterBlock();
        for (BlockPos bogey : driven.keySet()) {
            BlockPos at = center.offset(bogey);
            // The bogey offset is moved into plot coordinates, and 0.5 puts the force at the
            // block's centre.
            fg.recordPointForce(new Vector3d(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5),
                    new Vector3d(localImpulse).mul(share));
        }
    }

    /**
     * How many distinct bogeys drive the consist, or 0 if there is no consist result.
     */
    private static int consistDrivenBogeys(SableTrain t) {
        ConsistPower.Result result = ConsistPower.resultFor(t);
        if (result == null) return 0;
        Set<List<Object>> carrying = new HashSet<>();
        for (ConsistPower.Axle axle : result.axles()) {
            // The (sub-level, position) pair counts a bogey once however many axles list it.
            carrying.add(List.of(axle.subLevelId(), axle.bogeyLocalPos()));
        }
        return carrying.size();
    }
}
