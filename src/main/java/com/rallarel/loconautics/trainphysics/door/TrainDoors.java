/*
 * Opens or closes the doors on every sub-level connected to a train's car. setDoors skips ghost
 * trains and requests that match the current door state, records the new state, then walks the
 * consist outward from the car's root sub-level. When opening, the door-control mode comes from
 * the DoorControlBehaviour of the station the train is at (or else its current station); closing
 * always uses ALL. setDoorsIn scans each sub-level's blocks and toggles the lower half of each
 * DoorBlock whose world-space side passes that mode.
 */
package com.rallarel.loconautics.trainphysics.door;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.simibubi.create.content.decoration.slidingDoor.DoorControl;
import com.simibubi.create.content.decoration.slidingDoor.DoorControlBehaviour;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

public final class TrainDoors {

    private TrainDoors() {}

    public static void setDoors(SableTrain train, boolean open) {
        if (train.isGhost() || train.doorsOpen() == open) {
            return;
        }
        // The flag is stored before the container and root checks, so it flips even when no
        // sub-level is reached, and a repeat call with the same value then returns at once.
        train.setDoorsOpen(open);
        ServerLevel level = train.level();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        UUID root = train.car().subLevelId();
        if (container == null || root == null) {
            return;
        }
        // Closing ignores the station mode so that no door is left open on any side.
        DoorControl control = open ? stationDoorControl(train) : DoorControl.ALL;
        for (UUID id : TrainConsist.connectedSubLevels(level, root)) {
            if (container.getSubLevel(id) instanceof ServerSubLevel sub && !sub.isRemoved()) {
                setDoorsIn(sub, open, control);
            }
        }
    }

    private static DoorControl stationDoorControl(SableTrain train) {
        GlobalStation station = train.atStation() != null ? train.atStation() : train.currentStation();
        if (station == null) {
            return DoorControl.ALL;
        }
        // The station's block entity can sit in another dimension or an unloaded chunk; either
        // case falls back to ALL.
        ServerLevel stationLevel = train.level().getServer().getLevel(station.getBlockEntityDimension());
        if (stationLevel == null || !stationLevel.isLoaded(station.getBlockEntityPos())) {
            return DoorControl.ALL;
        }
        DoorControlBehaviour behaviour = BlockEntityBehaviour.get(stationLevel,
                station.getBlockEntityPos(), DoorControlBehaviour.TYPE);
        return behaviour == null ? DoorControl.ALL : behaviour.mode;
    }

    private static void setDoorsIn(ServerSubLevel sub, boolean open, DoorControl control) {
        ServerLevel subLevel = sub.getLevel();
        BoundingBox3ic b = sub.getPlot().getBoundingBox();
        // Midpoint of the plot's block span including the far face of the max block, e.g. minX 0,
        // maxX 9 gives (0+9+1)/2 = 5.0.
        Vec3 center = new Vec3((b.minX() + b.maxX() + 1) / 2.0,
                (b.minY() + b.maxY() + 1) / 2.0, (b.minZ() + b.maxZ() + 1) / 2.0);
        SubLevelBlocks.forEachBlock(sub, (pos, state) -> {
            // Only lower halves are acted on, so each two-block door is toggled once.
            if (!isLowerHalf(state) || !(state.getBlock() instanceof DoorBlock door)) {
                return true;
            }
            if (control != DoorControl.ALL
                    && !control.matches(worldFacing(sub, pos, state, center))) {
                return true;
            }
            door.setOpen(null, subLevel, state, pos.immutable(), open);
            return true;
        });
    }

    /** World-space side of the sub-level the door sits on, judged from the plot's center. */
    private static Direction worldFacing(ServerSubLevel sub, BlockPos pos, BlockState state, Vec3 center) {
        Direction stateFacing = state.getValue(DoorBlock.FACING);
        // Starts from the positive direction on the door's facing axis and flips it below if the
        // door lies on the negative side of the plot center.
        Direction wallFacing = Direction.get(Direction.AxisDirection.POSITIVE, stateFacing.getAxis());
        // The sample point is the block center moved 0.45 against FACING, then taken relative to
        // the plot center. For a NORTH-facing door whose shifted z is below the center's z,
        // wallFacing becomes NORTH.
        Vec3 local = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(stateFacing.getNormal()).scale(-0.45))
                .subtract(center);
        if (wallFacing.getAxis().choose(local.x, local.y, local.z) < 0) {
            wallFacing = wallFacing.getOpposite();
        }
        // Rotates the local side through the sub-level's pose; getNearest snaps a tilted result to
        // one of the six directions.
        Vec3 world = sub.logicalPose().transformNormal(Vec3.atLowerCornerOf(wallFacing.getNormal()));
        return Direction.getNearest(world.x, world.y, world.z);
    }

    private static boolean isLowerHalf(BlockState state) {
        // The DoorBlock check comes first, since reading HALF from a block without that property
        // would fail.
        return state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER;
    }
}
