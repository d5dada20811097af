package com.rallarel.loconautics.content.cerisene;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.combustion.SmallEngineBlock;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The heat logic of Cerisene Blocks: heat sources raise the heat up to
 * {@link CeriseneTuning#MAX_HEAT}, water damps it, and a running combustion engine heats only up to
 * {@link CeriseneTuning#ENGINE_MAX_HEAT}, one level shy of the maximum.
 */
public final class CeriseneHeat {
    /**
     * Static helpers only; never instantiated.
     */
    private CeriseneHeat() {
    }

    /** The block tag naming what gives off heat. */
    public static final TagKey<Block> HEAT_SOURCES = BlockTags.create(
            LoconauticsConstants.id("cerisene_heat_sources"));

    /**
     * Is this state a heat source: it must be in the {@link #HEAT_SOURCES} tag, a blaze burner must
     * be at least smouldering, and a state with a lit property must be lit.
     *
     * @param state the block state to test
     * @return true when the state contributes heat
     */
    public static boolean isHeatSource(BlockState state) {
        if (!state.is(HEAT_SOURCES)) {
            return false;
        }
        // A burner below the smouldering level gives no heat.
        if (state.getBlock() instanceof BlazeBurnerBlock && !state.getValue(BlazeBurnerBlock.HEAT_LEVEL)
                .isAtLeast(BlazeBurnerBlock.HeatLevel.SMOULDERING)) {
            return false;
        }
        // States without a LIT property count as lit; only an explicit lit=false is excluded.
        return state.getOptionalValue(BlockStateProperties.LIT).orElse(true);
    }

    /**
     * Is an open heat source within the heat range of the given position.
     *
     * @param level the level to probe
     * @param pos   the position to probe around
     * @return true when a heat source sits in range
     */
    public static boolean heatSourceNear(Level level, BlockPos pos) {
        int range = CeriseneTuning.HEAT_RANGE;
        // Scans a 5×5×5 cube at HEAT_RANGE 2 and stops at the first hit.
        for (BlockPos probe : BlockPos.betweenClosed(pos.offset(-range, -range, -range),
                pos.offset(range, range, range))) {
            // The block's own position never counts.
            if (!probe.equals(pos) && isHeatSource(level.getBlockState(probe))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is the given position touched by water in any direction.
     *
     * @param level the level to probe
     * @param pos   the position to probe
     * @return true when an adjacent block holds water
     */
    public static boolean waterAdjacent(Level level, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            // Fluid state also catches flowing water and waterlogged blocks.
            if (level.getFluidState(pos.relative(dir)).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The heat transition: water damps by two levels, a heat source ramps toward the maximum, and a
     * running engine in range steps the heat one level toward the engine ceiling; otherwise the heat
     * cools by one level.
     *
     * @param level the level to probe
     * @param pos   the position to step
     * @param heat  the current heat level
     * @return the next heat level
     */
    public static int nextHeat(Level level, BlockPos pos, int heat) {
        // The order sets priority: water beats a heat source, and a source beats an engine. Heat 3
        // beside both water and a burner drops to 1.
        if (waterAdjacent(level, pos)) {
            return Math.max(0, heat - 2);
        }
        if (heatSourceNear(level, pos)) {
            return Math.min(CeriseneTuning.MAX_HEAT, heat + 1);
        }
        if (engineNear(level, pos)) {
            // One step toward the engine ceiling, from either side.
            return heat + Integer.signum(CeriseneTuning.ENGINE_MAX_HEAT - heat);
        }
        // Cooling stops at 0.
        return Math.max(0, heat - 1);
    }

    /**
     * Is a running combustion engine within the heat range of the given position.
     *
     * @param level the level to probe
     * @param pos   the position to probe around
     * @return true when a running engine sits in range
     */
    public static boolean engineNear(Level level, BlockPos pos) {
        int range = CeriseneTuning.HEAT_RANGE;
        for (BlockPos probe : BlockPos.betweenClosed(pos.offset(-range, -range, -range),
                pos.offset(range, range, range))) {
            // The cheap block check comes first, so block entities are looked up only at engine
            // positions.
            if (level.getBlockState(probe).getBlock() instanceof SmallEngineBlock
                    && level.getBlockEntity(probe) instanceof SmallEngineBlockEntity engine
                    && engine.isRunning()) {
                return true;
            }
        }
        return false;
    }
}
