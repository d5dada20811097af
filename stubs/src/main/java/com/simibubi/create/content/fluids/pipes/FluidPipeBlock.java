// Stand-in for Create: com.simibubi.create.content.fluids.pipes.FluidPipeBlock.
package com.simibubi.create.content.fluids.pipes;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A pipe with a connection property per face. */
public class FluidPipeBlock extends Block {
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values())
            PROPERTY_BY_DIRECTION.put(d, BooleanProperty.create(d.getSerializedName()));
    }

    public FluidPipeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        PROPERTY_BY_DIRECTION.values().forEach(builder::add);
        super.createBlockStateDefinition(builder);
    }

    /** A straight pipe along the axis: open on its two faces on that axis. */
    public BlockState getAxisState(Direction.Axis axis) {
        BlockState state = defaultBlockState();
        for (Direction d : Direction.values())
            state = state.setValue(PROPERTY_BY_DIRECTION.get(d), d.getAxis() == axis);
        return state;
    }
}
