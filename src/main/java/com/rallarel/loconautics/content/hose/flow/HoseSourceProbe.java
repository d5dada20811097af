package com.rallarel.loconautics.content.hose.flow;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers the fluid handlers reachable through the pipes behind a plate, so a hose looped back
 * onto the same pipe network is recognised as the loop it is. The membership is recomputed on a timer
 */
public final class HoseSourceProbe {
    private static final int REFRESH_TICKS = 10;
    /** Cap on the pipe walk so a large network is not flooded */
    private static final int MAX_PIPES = 128;

    /**
     * Handlers are matched by identity, not equals, so only the very same handler object is
     * recognised.
     */
    private final Set<IFluidHandler> sources = Collections.newSetFromMap(new IdentityHashMap<>());
    // Far enough in the past to force a refresh on first use without overflowing the subtraction
    private long readTick = -4611686018427387904L;

    /** Whether the tank behind {@code sink} is reachable through the pipes behind the plate */
    public boolean feeds(Level level, BlockPos endpoint, Direction inputSide, @Nullable IFluidHandler sink) {
        // With no tank to compare against, nothing can match.
        IFluidHandler tank = HoseFlowSink.tankOf(sink);
        if (tank == null)
            return false;

        long now = level.getGameTime();
        // Membership is rebuilt at most once every REFRESH_TICKS ticks. Calls in between answer
        // from the last walk, even if the pipes have changed since.
        if (now - readTick >= REFRESH_TICKS) {
            refresh(level, endpoint, inputSide);
            readTick = now;
        }
        return sources.contains(tank);
    }

    /** Re-walks the pipes behind the plate and records every handler they reach */
    private void refresh(Level level, BlockPos endpoint, Direction inputSide) {
        sources.clear();

        BlockPos first = endpoint.relative(inputSide);
        // When the block behind the plate is not a pipe, only that block's own handler is
        // recorded.
        if (FluidPropagator.getPipe(level, first) == null) {
            addHandler(level, first, inputSide.getOpposite());
            return;
        }

        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(first);
        seen.add(first);

        // seen also holds the handler positions, so the cap counts every position touched, not
        // only pipes. It is checked once per dequeue, so seen may end a little above MAX_PIPES.
        while (!queue.isEmpty() && seen.size() <= MAX_PIPES) {
            BlockPos pos = queue.poll();
            FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, pos);
            if (pipe == null)
                continue;
            for (Direction d : FluidPropagator.getPipeConnections(level.getBlockState(pos), pipe)) {
                BlockPos next = pos.relative(d);
                // Skipping the endpoint keeps the walk from coming back through the connector
                // itself. Marking handler positions as seen means each one is asked only once.
                if (next.equals(endpoint) || !level.isLoaded(next) || !seen.add(next))
                    continue;
                if (FluidPropagator.getPipe(level, next) != null)
                    queue.add(next);
                else
                    addHandler(level, next, d.getOpposite());
            }
        }
    }

    private void addHandler(Level level, BlockPos pos, Direction side) {
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        if (handler != null)
            sources.add(handler);
    }
}
