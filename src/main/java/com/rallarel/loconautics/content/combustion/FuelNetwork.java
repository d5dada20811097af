package com.rallarel.loconautics.content.combustion;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * What a run of engines is drinking: the fuel in the pipes and tanks feeding them, and the capacity
 * of those tanks. One read answers for every engine in the run.
 * 
 * Each engine is fed from the block beneath it: either a tank directly, or a pipe opening upward,
 * in which case the connected pipe network is walked and every tank it touches is read. Each pipe
 * and each tank is counted once across the whole run.
 */
public final class FuelNetwork {
	
	/** The most pipes one read will visit. */
	private static final int MAX_PIPES = 128;
	
	/** Fuel held and tank capacity, in millibuckets. */
	public record Reading(int amount, int capacity) {
		
		/**
		 * Returned value for no fuel and no capacity.
		 */
		public static final Reading NONE = new Reading(0, 0);
		
	}
	
	private FuelNetwork() {
	}
	
	/**
	 * The fuel reachable from the engines in {@code run} and the capacity of the tanks holding it.
	 * If {@code watching} is empty, the first accepted fuel found is the one counted from then on.
	 */
	public static Reading read(Level level, List<BlockPos> run, FluidStack watching) {
		Set<BlockPos> pipes = new HashSet<>();
		Set<BlockPos> tanks = new HashSet<>();
		// Amount and capacity, accumulated across all engines.
		int[] got = new int[2];
		// Only the fluid and its components matter for matching, so a one-millibucket copy is kept
		// and the caller's stack is not touched.
		FluidStack[]  was = {watching.isEmpty() ? FluidStack.EMPTY : watching.copyWithAmount(1)};
		
		for (BlockPos engine : run) {
			BlockPos first = engine.below();
			// A position in an unloaded chunk is skipped rather than loaded.
			if (!level.isLoaded(first))
				continue;
			FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, first);
			if (pipe == null) {
				// A tank directly under an engine feeds it through its top.
				addTank(level, first, Direction.UP, tanks, was, got);
				continue;
			}
			// A pipe that does not open upward is not feeding this engine.
			if (!FluidPropagator.getPipeConnections(level.getBlockState(first), pipe).contains(Direction.UP))
				continue;
			walk(level, engine, first, pipes, tanks, was, got);
		}
		return new Reading(got[0], got[1]);
	}
	
	/**
	 * Breadth-first walk over connected pipes starting at {@code first}, reading every non-pipe
	 * neighbour a pipe connects to as a possible tank. The engine itself is never entered.
	 */
	private static void walk(
			Level level, BlockPos engine, BlockPos first,
			Set<BlockPos> pipes, Set<BlockPos> tanks,
			FluidStack[] was, int[] got) {
		Queue<BlockPos> queue = new ArrayDeque<>();
		if (pipes.add(first))
			queue.add(first);
		// The pipe set is shared by every engine in the run, so once earlier walks reach
		// MAX_PIPES, later ones stop at once. The set may pass the cap by the neighbours added in
		// the last step.
		while (!queue.isEmpty() && pipes.size() <= MAX_PIPES) {
			BlockPos pos = queue.poll();
			FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, pos);
			if (pipe == null)
				continue;
			for (Direction side : FluidPropagator.getPipeConnections(level.getBlockState(pos), pipe)) {
				BlockPos  next = pos.relative(side);
				// Skipping the engine's own position keeps it from being read as a tank.
				if (next.equals(engine) || !level.isLoaded(next))
					continue;
				if (FluidPropagator.getPipe(level, next) != null) {
					if (pipes.add(next))
						queue.add(next);
					continue;
				}
				// The tank is asked through the face that touches this pipe.
				addTank(level, next, side.getOpposite(), tanks, was, got);
			}
		}
	}
	
	private static void addTank(
			Level level, BlockPos pos, Direction side,
			Set<BlockPos> tanks, FluidStack[] was, int[] got) {
		IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
		if (handler == null)
			return;
		// A multiblock tank is keyed by its controller, so reaching it through several of its
		// blocks still counts it once.
		BlockPos controller = pos;
		BlockEntity be = level.getBlockEntity(pos);
		if (be instanceof FluidTankBlockEntity part && part.getControllerBE() != null)
			controller = part.getControllerBE().getBlockPos();
		// A tank already counted, directly or through another pipe, adds nothing a second time.
		if (!tanks.add(controller))
			return;
		for (int i = 0; i < handler.getTanks(); i++) {
			FluidStack in = handler.getFluidInTank(i);
			// Empty tanks only count as capacity once a fuel has been chosen.
			if (in.isEmpty()) {
				// An empty tank read before any fuel is seen adds no capacity, even if fuel turns
				// up later in the read.
				if (!was[0].isEmpty())
					got[1] += handler.getTankCapacity(i);
				continue;
			}
			// Fluids that are not fuel are ignored entirely.
			if (!CombustionFuel.accepts(in))
				continue;
			// The first accepted fluid fixes the fuel for the rest of this read.
			if (was[0].isEmpty())
				was[0] = in.copyWithAmount(1);
			// Only the chosen fuel, with the same components, is counted.
			if (FluidStack.isSameFluidSameComponents(was[0], in)) {
				got[0] += in.getAmount();
				got[1] += handler.getTankCapacity(i);
			}
		}
	}
	
}
