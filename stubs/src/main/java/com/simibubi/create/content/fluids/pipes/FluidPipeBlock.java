// Stand-in for Create: com.simibubi.create.content.fluids.pipes.FluidPipeBlock.
package com.simibubi.create.content.fluids.pipes;

import java.util.EnumMap;
import java.util.Map;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.ProperWaterloggedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A pipe with a connection property per face. */
public class FluidPipeBlock extends Block implements IWrenchable, ProperWaterloggedBlock {
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values())
            PROPERTY_BY_DIRECTION.put(d, BooleanProperty.create(d.getSerializedName()));
    }

    public FluidPipeBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
    }

    /** The axis of a straight pipe (open on exactly the two faces of one axis), else null. */
    public Direction.Axis getAxis(BlockGetter world, BlockPos pos, BlockState state) {
        for (Direction.Axis axis : Direction.Axis.values()) {
            boolean straight = true;
            for (Direction d : Direction.values())
                straight &= state.getValue(PROPERTY_BY_DIRECTION.get(d)) == (d.getAxis() == axis);
            if (straight)
                return axis;
        }
        return null;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        PROPERTY_BY_DIRECTION.values().forEach(builder::add);
        builder.add(WATERLOGGED);
        super.createBlockStateDefinition(builder);
    }

    /** A casing is drawn over a straight run: a pipe open on exactly its two faces of one axis. */
    public static boolean shouldDrawCasing(BlockAndTintGetter world, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof FluidPipeBlock pipe && pipe.getAxis(world, pos, state) != null;
    }

    /** A straight pipe along the axis: open on its two faces on that axis. */
    public BlockState getAxisState(Direction.Axis axis) {
        BlockState state = defaultBlockState();
        for (Direction d : Direction.values())
            state = state.setValue(PROPERTY_BY_DIRECTION.get(d), d.getAxis() == axis);
        return state;
    }
}
