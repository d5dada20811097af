package com.rallarel.loconautics.content.combustion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Who joins whom in a run of engines facing the same way.
 * 
 * Walking a run is bounded, so a ring of engines stops instead of looping forever, and
 * {@link #isEngine} treats blocks in unloaded chunks as absent.
 */
public final class EngineRow {
	
	/** The most steps any walk along a run will take. */
	private static final int SCAN_LIMIT = 5;
	
	private EngineRow() {
	}
	
	/** Whether the block at {@code pos} is a loaded engine facing {@code facing}. */
	public static boolean isEngine(BlockGetter level, BlockPos pos, Direction facing) {
		// Walks cross chunk borders; a position in an unloaded chunk is treated as no engine
		// rather than loading it. Only getters that can report chunk state are asked.
		if (level instanceof LevelReader reader && !reader.hasChunkAt(pos))
			return false;
		BlockState state = level.getBlockState(pos);
		// The facing is read only after the block check, since other blocks lack that property.
		return state.getBlock() instanceof SmallEngineBlock && state.getValue(SmallEngineBlock.HORIZONTAL_FACING) == facing;
	}
	
	/** Whether an engine in {@code state} connects toward {@code dir}: toward {@code facing} for
	 * middle and back parts, the other way for middle and front parts. */
	public static boolean joinsToward(BlockState state, Direction facing, Direction dir) {
		EnginePart part   = state.getValue(SmallEngineBlock.PART);
		boolean    middle = part == EnginePart.MIDDLE;
		// For example, BACK joins only toward facing, FRONT only away from it, MIDDLE both ways,
		// and SINGLE neither.
		return dir == facing ? middle || part == EnginePart.BACK : middle || part == EnginePart.FRONT;
	}
	
	/** A bank's place in the run, from whether it joins ahead and behind. */
	public static EnginePart partOf(boolean ahead, boolean behind) {
		// "Ahead" means joined toward facing, so a bank joined only ahead is the BACK, and one
		// joined only behind is the FRONT.
		return ahead ? (behind ? EnginePart.MIDDLE : EnginePart.BACK) : (behind ? EnginePart.FRONT : EnginePart.SINGLE);
	}
	
	/** Whether the engine at {@code pos} and its neighbour to {@code dir} are joined. */
	public static boolean linked(BlockGetter level, BlockPos pos, BlockState self, Direction facing, Direction dir) {
		BlockPos next = pos.relative(dir);
		// Both banks must agree that they join. The neighbour's part is read only once isEngine
		// has confirmed it is a loaded engine with this facing.
		return isEngine(level, next, facing)
				&& joinsToward(self, facing, dir)
				&& joinsToward(level.getBlockState(next), facing, dir.getOpposite());
	}
	
	/** Whether the engine at {@code pos} and its neighbour to {@code dir} are joined. */
	public static boolean linked(BlockGetter level, BlockPos pos, Direction facing, Direction dir) {
		return linked(level, pos, level.getBlockState(pos), facing, dir);
	}
	
	/** How far the run reaches either way from {@code pos}, that block included: 1 means alone. */
	public static int lengthAround(BlockGetter level, BlockPos pos, Direction facing) {
		// Each side stops at SCAN_LIMIT steps, so the result is at most 11.
		return 1 + reach(level, pos, facing, facing) + reach(level, pos, facing.getOpposite(), facing);
	}
	
	/** Walks the run from {@code pos} toward {@code facing} and returns its foremost engine. */
	public static BlockPos headOf(BlockGetter level, BlockPos pos, Direction facing) {
		BlockPos head = pos;
		// Stops after SCAN_LIMIT steps even if the run goes on, so the result may not be the true
		// head.
		for (int i = 0; i < SCAN_LIMIT && linked(level, head, facing, facing); i++)
			head = head.relative(facing);
		return head;
	}
	
	/** An engine up to two steps from {@code gone}, in line with its own facing, or null if none is within reach. */
	public static @Nullable BlockPos survivorNear(BlockGetter level, BlockPos gone) {
		// A run is at most three banks, so no survivor is more than two from the hole.
		for (int d = 1; d < SmallEngineTuning.MAX_TANDEM; d++)
			for (Direction dir : Direction.Plane.HORIZONTAL) {
				BlockPos near = gone.relative(dir, d);
				if (!(level.getBlockState(near).getBlock() instanceof SmallEngineBlock))
					continue;
				// An engine at right angles to the hole was never part of this run.
				Direction facing = level.getBlockState(near).getValue(SmallEngineBlock.HORIZONTAL_FACING);
				// All four directions at distance 1 are tried before distance 2, so the nearest
				// engine wins, and ties go to the first direction in the plane's order.
				if (facing.getAxis() == dir.getAxis() && isEngine(level, near, facing))
					return near;
			}
		return null;
	}
	
	/** Walks the run from {@code pos} away from {@code facing} and returns its rearmost engine. */
	public static BlockPos tailOf(BlockGetter level, BlockPos pos, Direction facing) {
		BlockPos tail = pos;
		for (int i = 0; i < SCAN_LIMIT && linked(level, tail, facing, facing.getOpposite()); i++)
			tail = tail.relative(facing.getOpposite());
		return tail;
	}
	
	/**
	 * The run starting at {@code head}, as far back as it holds together, at most three engines.
	 */
	public static List<BlockPos> membersFrom(BlockGetter level, BlockPos head, Direction facing) {
		List<BlockPos> members = new ArrayList<>(SmallEngineTuning.MAX_TANDEM);
		BlockPos at = head;
		// Capped at three members independently of SCAN_LIMIT; a position that is not an engine
		// yields an empty list.
		for (int i = 0; i < SmallEngineTuning.MAX_TANDEM && isEngine(level, at, facing); i++) {
			members.add(at);
			if (!linked(level, at, facing, facing.getOpposite()))
				break;
			at = at.relative(facing.getOpposite());
		}
		return members;
	}
	
	/**
	 * How many engines run from {@code pos} away from {@code towardsLiveEnd}, or 0 if {@code pos} is
	 * not an engine or joins toward {@code towardsLiveEnd}.
	 */
	public static int freeEndLength(BlockGetter level, BlockPos pos, Direction facing, Direction towardsLiveEnd) {
		// A bank that still joins toward the live end is not a free end, so the result is 0.
		if (!isEngine(level, pos, facing) || joinsToward(level.getBlockState(pos), facing, towardsLiveEnd))
			return 0;
		return 1 + reach(level, pos, towardsLiveEnd.getOpposite(), facing);
	}
	
	/** How many engines join from {@code pos} running toward {@code dir}: 0 if there is not one. */
	private static int reach(BlockGetter level, BlockPos pos, Direction dir, Direction facing) {
		int   n   = 0;
		BlockPos at = pos;
		// The count excludes pos itself: 0 means no linked neighbour toward dir.
		while (n < SCAN_LIMIT && linked(level, at, facing, dir)) {
			n++;
			at = at.relative(dir);
		}
		return n;
	}
	
}
