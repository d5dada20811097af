// Stand-in for Create: com.simibubi.create.content.fluids.FluidPropagator.
package com.simibubi.create.content.fluids;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.infrastructure.config.AllConfigs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Pipe network queries: the pipe at a spot, its connected faces, open ends, and how far pumps reach. */
public class FluidPropagator {
    public static FluidTransportBehaviour getPipe(BlockGetter reader, BlockPos pos) {
        return BlockEntityBehaviour.get(reader, pos, FluidTransportBehaviour.TYPE);
    }

    public static List<Direction> getPipeConnections(BlockState state, FluidTransportBehaviour pipe) {
        List<Direction> list = new ArrayList<>();
        for (Direction d : Direction.values())
            if (pipe.canHaveFlowToward(state, d))
                list.add(d);
        return list;
    }

    /** A face of a pipe is open when it can carry fluid but no pipe continues on the other side. */
    public static boolean isOpenEnd(Level level, BlockPos pos, Direction side) {
        FluidTransportBehaviour pipe = getPipe(level, pos);
        if (pipe == null || !pipe.canHaveFlowToward(level.getBlockState(pos), side))
            return false;
        BlockPos next = pos.relative(side);
        FluidTransportBehaviour other = getPipe(level, next);
        // Any neighbour but a pipe facing back counts as open here, tanks and other fluid handlers
        // included; Create rules those out.
        return other == null || !other.canHaveFlowToward(level.getBlockState(next), side.getOpposite());
    }

    public static int getPumpRange() {
        return AllConfigs.server().fluids.mechanicalPumpRange.get();
    }
}
