/*
 * Builds a trackless car from the bogey blocks found in a sub level's plot, and turns a bogey's
 * facing into a world direction. The axis comes from the first bogey found, the bogeys are ordered
 * along it, and the outermost two set the trail and lead points.
 */
package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class TracklessCars {

    private TracklessCars() {}

    @Nullable
    public static SableTrain.Car build(ServerSubLevel sub) {
        List<BlockPos> positions = SubLevelSplitWatcher.scanBogeyPlotPositions(sub.getPlot());
        if (positions.isEmpty()) {
            return null;
        }
        Vector3d axis = localAxis(sub.getLevel().getBlockState(positions.get(0)));
        // Only the first bogey's axis is used for the sort. With axis X, bogeys at x=4 and x=-2
        // are ordered -2 then 4, so -2 becomes the trail and 4 the lead.
        positions.sort(Comparator.comparingDouble(p -> p.getX() * axis.x + p.getZ() * axis.z));
        BlockPos center = sub.getPlot().getCenterBlock();
        List<SableTrain.Bogey> bogeys = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            // Bogey offsets are taken relative to the plot's center block and carry no rail data.
            bogeys.add(new SableTrain.Bogey(pos.subtract(center), null));
        }
        BlockPos first = positions.get(0);
        BlockPos last = positions.get(positions.size() - 1);
        // The 0.5 offsets on X and Z place the points at block centers, while Y stays at the
        // block's bottom. A single bogey at x=3 gets trail x=3.0 and lead x=4.0 after the spread
        // below.
        Vector3d trail = new Vector3d(first.getX() + 0.5, first.getY(), first.getZ() + 0.5);
        Vector3d lead = new Vector3d(last.getX() + 0.5, last.getY(), last.getZ() + 0.5);
        // With a single bogey, spread lead and trail half a block apart along the axis.
        if (positions.size() == 1) {
            trail.sub(new Vector3d(axis).mul(0.5));
            lead.add(new Vector3d(axis).mul(0.5));
        }
        return new SableTrain.Car(sub.getUniqueId(), null, bogeys, lead, trail);
    }

    /**
     * The bogey's local axis is turned into a world direction by SubLevelData.directionOf, then
     * converted to a Vec3.
     */
    public static Vec3 railDirection(ServerSubLevel sub, BlockPos bogeyPlotPos) {
        Vector3d local = localAxis(sub.getLevel().getBlockState(bogeyPlotPos));
        return SubLevelData.toVec3(SubLevelData.directionOf(sub, local));
    }

    /**
     * A block without an AXIS property defaults to the X axis.
     */
    private static Vector3d localAxis(BlockState bogeyState) {
        boolean alongX = !bogeyState.hasProperty(AbstractBogeyBlock.AXIS)
                || bogeyState.getValue(AbstractBogeyBlock.AXIS) == Direction.Axis.X;
        return alongX ? new Vector3d(1, 0, 0) : new Vector3d(0, 0, 1);
    }
}
