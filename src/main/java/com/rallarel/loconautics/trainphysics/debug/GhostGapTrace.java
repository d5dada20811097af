/*
 * Adds the ghostgap debug branch. For each registered train that is a ghost and has a car, it
 * measures the straight-line distance from the car's rail cursor to the rail cursor of each
 * consist mate in the train's cached consist. It keeps the nearest mate and reports the centre
 * distance and the gap left after subtracting both cars' half lengths. The command returns the
 * number of ghost cars reported.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spacing.CarExtent;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.joml.Vector3d;

/**
 * Reports the gaps inside ghost consists ({@code ghostgap}): for every ghost car, its nearest
 * consist mate along the rail cursors, the distance between their centres and the free gap left
 * between their ends. A negative gap means the ghosts overlap; a large one that they drifted apart.
 */
public final class GhostGapTrace {
    private GhostGapTrace() {}

    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("ghostgap").executes(GhostGapTrace::report));
    }

    private static int report(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        int ghosts = 0;
        for (SableTrain train : SableTrainRegistry.all()) {
            // Only ghost cars are reported, but their mates may be ghosts or embodied cars; the
            // line says which.
            if (!train.isGhost() || train.car() == null) continue;
            ghosts++;
            Vector3d here = TrainResidency.railCursor(train.car());
            SableTrain nearest = null;
            double best = Double.MAX_VALUE;
            // consistCache holds the consist the driver last stored on the train; mates not
            // registered by that sub-level id are skipped.
            for (UUID mateId : train.consistCache()) {
                SableTrain mate = SableTrainRegistry.bySubLevel(mateId);
                // The train itself and mates without a car are skipped as well.
                if (mate == null || mate == train || mate.car() == null) continue;
                Vector3d there = TrainResidency.railCursor(mate.car());
                // If this car has no rail cursor, every mate is skipped and the line reports no
                // mate.
                if (here == null || there == null) continue;
                double d = here.distance(there);
                if (d < best) {
                    best = d;
                    nearest = mate;
                }
            }
            String line;
            if (nearest == null) {
                line = "ghost " + LogFormat.shortId(train.id()) + " '" + train.name() + "': no mate with a rail cursor";
            } else {
                // Example: centres 10.0 apart with half lengths 4.5 and 4.0 give a gap of 1.5;
                // centres 7.0 apart give -1.5, an overlap. The distance is measured in a straight
                // line between cursors, not along the track.
                double gap = best - halfLength(train.extent()) - halfLength(nearest.extent());
                line = "ghost " + LogFormat.shortId(train.id()) + " to " + LogFormat.shortId(nearest.id())
                        + (nearest.isGhost() ? " (ghost)" : " (embodied)") + ": centres " + LogFormat.f(best)
                        + ", gap " + LogFormat.f(gap);
            }
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // The count is copied into an effectively final local so the lambda can capture it.
        int count = ghosts;
        if (count == 0) source.sendSuccess(() -> Component.literal("no ghost cars"), false);
        return count;
    }

    private static double halfLength(CarExtent extent) {
        // A car with no known extent counts as zero length, so it adds nothing to the subtraction.
        return extent == null ? 0.0 : extent.halfLength();
    }
}
