// Stand-in for Create: com.simibubi.create.content.fluids.pump.PumpBlockEntity.
package com.simibubi.create.content.fluids.pump;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * While turning, the pump pressurises the pipes within its range, pushing on the side it faces (the
 * other side when turning backwards) and pulling on the side behind, and moves fluid from the handler
 * its pulling run ends in to the one its pushing run ends in, as many millibuckets a tick as its rpm.
 */
public class PumpBlockEntity extends KineticBlockEntity {
    private final List<PipeConnection> pressurised = new ArrayList<>();

    public PumpBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.add(new PumpFluidTransferBehaviour(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide)
            return;
        pressurised.forEach(PipeConnection::resetPressure);
        pressurised.clear();
        float speed = getSpeed();
        if (speed == 0)
            return;
        Direction front = getBlockState().getValue(PumpBlock.FACING);
        if (speed < 0)
            front = front.getOpposite();
        float pressure = Math.abs(speed);
        IFluidHandler target = distributePressure(front, pressure, false);
        IFluidHandler source = distributePressure(front.getOpposite(), pressure, true);
        if (source == null || target == null)
            return;
        // Here the pump drains and fills the two end handlers itself each tick; in Create the
        // fluid instead crosses the pipes as a flow and reaches the far handler only after
        // travelling along them.
        FluidStack available = source.drain((int) pressure, IFluidHandler.FluidAction.SIMULATE);
        if (available.isEmpty())
            return;
        int filled = target.fill(available, IFluidHandler.FluidAction.EXECUTE);
        if (filled > 0)
            source.drain(available.copyWithAmount(filled), IFluidHandler.FluidAction.EXECUTE);
    }

    /**
     * Pressurises the pump's face on that side and the pipes behind it, breadth-first up to the pump
     * range: each pipe's face toward the pump and its other open faces get the pressure in the direction
     * the fluid goes. Returns the first fluid handler the run ends in, or null.
     */
    private IFluidHandler distributePressure(Direction side, float pressure, boolean pull) {
        pressurise(getBlockPos(), side, pull, pressure);
        Map<BlockPos, Direction> entered = new HashMap<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        entered.put(getBlockPos(), side);
        IFluidHandler end = endOrEnqueue(getBlockPos(), side, queue, entered);
        int range = FluidPropagator.getPumpRange();
        while (end == null && !queue.isEmpty() && entered.size() <= range + 1) {
            BlockPos pos = queue.poll();
            Direction in = entered.get(pos);
            for (Direction d : FluidPropagator.getPipeConnections(level.getBlockState(pos), FluidPropagator.getPipe(level, pos))) {
                pressurise(pos, d, (d == in) != pull, pressure);
                // The search stops at the first end found here; Create's pump spreads its pressure
                // along every branch within range.
                if (d != in && end == null)
                    end = endOrEnqueue(pos, d, queue, entered);
            }
        }
        return end;
    }

    private IFluidHandler endOrEnqueue(BlockPos from, Direction d, Queue<BlockPos> queue, Map<BlockPos, Direction> entered) {
        BlockPos next = from.relative(d);
        if (entered.containsKey(next))
            return null;
        if (FluidPropagator.getPipe(level, next) != null && !(level.getBlockEntity(next) instanceof PumpBlockEntity)) {
            entered.put(next, d.getOpposite());
            queue.add(next);
            return null;
        }
        return level.getCapability(Capabilities.FluidHandler.BLOCK, next, d.getOpposite());
    }

    private void pressurise(BlockPos pos, Direction side, boolean inbound, float pressure) {
        FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, pos);
        PipeConnection connection = pipe == null ? null : pipe.getConnection(side);
        if (connection == null)
            return;
        connection.addPressure(inbound, pressure);
        pressurised.add(connection);
    }

    /** Fluid passes the pump along its axis. */
    static class PumpFluidTransferBehaviour extends FluidTransportBehaviour {
        PumpFluidTransferBehaviour(SmartBlockEntity be) {
            super(be);
        }

        @Override
        public boolean canHaveFlowToward(BlockState state, Direction direction) {
            return state.getBlock() instanceof PumpBlock && state.getValue(PumpBlock.FACING).getAxis() == direction.getAxis();
        }
    }
}
