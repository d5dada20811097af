package com.rallarel.loconautics.content.hose.flow;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A live view down a Create pipe network starting next to a hose endpoint, rebuilt on every call — never cached.
 *
 * Fills and drains are handed to the handlers found at the ends of the pipes, walked breadth-first from the first
 * pipe up to Create's pump range, and the faces fluid crossed are recorded in {@link HosePipeFlow}.
 */
public final class HosePipeSink implements IFluidHandler {

    private final Level level;
    private final BlockPos endpoint;
    private final BlockPos firstPipe;
    private final Direction plateSide;

    public HosePipeSink(Level level, BlockPos endpoint, Direction plateSide) {
        this.level = level;
        this.endpoint = endpoint;
        // The walk starts at the block on the plate side, which need not be a pipe.
        this.firstPipe = endpoint.relative(plateSide);
        this.plateSide = plateSide;
    }

    /** Whether the block at {@code pos} is a pipe. */
    public static boolean isPipe(Level level, BlockPos pos) {
        return FluidPropagator.getPipe(level, pos) != null;
    }

    /** Reports one empty, unbounded tank; the real tanks sit at the ends of the pipes. */
    @Override
    public int getTanks() {
        // Reads always see nothing stored. What a fill accepts is decided by the ends.
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank) {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) {
            return 0;
        }
        int left = resource.getAmount();
        // Ends come in breadth-first order, so the fill goes to those nearest the endpoint first.
        // The remainder passes to farther ends.
        for (End end : openEnds()) {
            if (left <= 0) {
                break;
            }
            int moved = end.handler().fill(resource.copyWithAmount(left), action);
            if (moved > 0 && action.execute()) {
                end.drive(level, resource, false);
            }
            left -= moved;
        }
        // Reports the total accepted across all ends. A simulation adds up the simulated amounts.
        return resource.getAmount() - left;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return take(resource, resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        return take(null, maxDrain, action);
    }

    private FluidStack take(@Nullable FluidStack wanted, int amount, FluidAction action) {
        // A zero or negative request drains nothing and never walks the pipes.
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }
        // Drains come from the first end that yields anything. Amounts are not combined across
        // ends.
        for (End end : openEnds()) {
            FluidStack out = wanted == null
                    ? end.handler().drain(amount, action)
                    : end.handler().drain(wanted.copyWithAmount(amount), action);
            if (!out.isEmpty()) {
                if (action.execute()) {
                    end.drive(level, out, true);
                }
                return out;
            }
        }
        return FluidStack.EMPTY;
    }

    /**
     * Every end reachable from the first pipe, following the pipes' own connections: a fluid handler next to a
     * pipe, or an open pipe end.
     */
    private List<End> openEnds() {
        List<End> ends = new ArrayList<>();
        Queue<Step> queue = new ArrayDeque<>();
        Map<BlockPos, Entry> entries = new HashMap<>();
        // The limit counts pipes including the first, which starts at 1.
        int limit = FluidPropagator.getPumpRange();

        queue.add(new Step(firstPipe, 1));
        // The first pipe is entered from the endpoint's side.
        entries.put(firstPipe, new Entry(null, plateSide.getOpposite()));
        while (!queue.isEmpty()) {
            Step step = queue.poll();
            FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, step.pos());
            if (pipe == null) {
                continue;
            }
            for (Direction d : FluidPropagator.getPipeConnections(level.getBlockState(step.pos()), pipe)) {
                BlockPos next = step.pos().relative(d);
                // The walk never turns back into the hose endpoint, and never steps into unloaded
                // blocks.
                if (next.equals(endpoint) || !level.isLoaded(next)) {
                    continue;
                }
                if (FluidPropagator.getPipe(level, next) != null) {
                    // The first visit to a pipe fixes its entry. Each path back is therefore a
                    // breadth-first shortest one.
                    if (step.pipes() < limit && !entries.containsKey(next)) {
                        entries.put(next, new Entry(step.pos(), d.getOpposite()));
                        queue.add(new Step(next, step.pipes() + 1));
                    }
                    continue;
                }
                // The handler is asked for the face that looks back at this pipe.
                IFluidHandler handler = handlerAt(next, d.getOpposite());
                // A pipe's open end is used only when no handler sits at that face.
                if (handler == null && FluidPropagator.isOpenEnd(level, step.pos(), d)) {
                    handler = HoseOpenEnds.handler(level, step.pos(), d);
                }
                if (handler != null) {
                    // An end touched by several pipe faces is listed once per face.
                    ends.add(new End(handler, pathTo(entries, step.pos(), d)));
                }
            }
        }
        return ends;
    }

    /**
     * The pipe faces fluid crosses on the way to an end: the exit face of the last pipe, then every pipe walked
     * back to the first, each with the face it was entered by and the face of the previous pipe leading into it.
     */
    private static List<PipeSide> pathTo(Map<BlockPos, Entry> entries, BlockPos last, Direction exit) {
        List<PipeSide> path = new ArrayList<>();
        // For pipes A then B, leaving B eastward, the list is: B east outbound, B's entry face
        // inbound, A's face toward B outbound, then A's entry face inbound.
        path.add(new PipeSide(last, exit, false));
        // The loop ends at the first pipe, whose from is null. Every pipe on the path has an
        // entry.
        for (BlockPos at = last; at != null; ) {
            Entry entry = entries.get(at);
            path.add(new PipeSide(at, entry.enterSide(), true));
            at = entry.from();
            if (at != null) {
                path.add(new PipeSide(at, entry.enterSide().getOpposite(), false));
            }
        }
        return path;
    }

    @Nullable
    private IFluidHandler handlerAt(BlockPos pos, Direction side) {
        return level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
    }

    private record Step(BlockPos pos, int pipes) {
    }

    /** @param from null only for the first pipe, which is not entered from another pipe. */
    private record Entry(@Nullable BlockPos from, Direction enterSide) {
    }

    private record PipeSide(BlockPos pos, Direction side, boolean inbound) {
    }

    private record End(IFluidHandler handler, List<PipeSide> path) {
        void drive(Level level, FluidStack fluid, boolean reversed) {
            for (PipeSide s : path) {
                // A drain passes reversed as true, which flips every face's direction.
                HosePipeFlow.drive(level, s.pos(), s.side(), s.inbound() != reversed, fluid);
            }
        }
    }
}
