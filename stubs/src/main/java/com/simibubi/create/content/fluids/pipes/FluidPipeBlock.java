// Stand-in for Create: com.simibubi.create.content.fluids.pipes.FluidPipeBlock.
package com.simibubi.create.content.fluids.pipes;

import java.util.EnumMap;
import java.util.Map;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.block.ProperWaterloggedBlock;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.neoforge.capabilities.Capabilities;

/** A pipe with a connection property per face, open toward the neighbours fluid can pass to. */
public class FluidPipeBlock extends Block implements IWrenchable, ProperWaterloggedBlock, IBE<FluidPipeBlockEntity> {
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

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // WATERLOGGED is never set from the fluid at the spot, and updateShape schedules no water
        // tick, whereas Create's waterloggable blocks do both.
        return updateBlockState(defaultBlockState(), context.getClickedFace(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState, LevelAccessor world,
                                     BlockPos pos, BlockPos neighbourPos) {
        return updateBlockState(state, direction, world, pos);
    }

    /**
     * Opens each face toward a neighbour it can connect to. A pipe left with one open face stays open on
     * the face across; one with none runs straight along the preferred direction's axis.
     */
    public BlockState updateBlockState(BlockState state, Direction preferredDirection, BlockAndTintGetter world, BlockPos pos) {
        int open = 0;
        Direction single = preferredDirection;
        for (Direction d : Direction.values()) {
            BlockPos neighbourPos = pos.relative(d);
            boolean connect = canConnectTo(world, neighbourPos, world.getBlockState(neighbourPos), d);
            state = state.setValue(PROPERTY_BY_DIRECTION.get(d), connect);
            if (connect) {
                open++;
                single = d;
            }
        }
        if (open == 0)
            state = state.setValue(PROPERTY_BY_DIRECTION.get(preferredDirection), true);
        if (open <= 1)
            state = state.setValue(PROPERTY_BY_DIRECTION.get(single.getOpposite()), true);
        return state;
    }

    /** A pipe joins another pipe, a block that carries fluid toward it, or a block holding fluid on that side. */
    public static boolean canConnectTo(BlockAndTintGetter world, BlockPos neighbourPos, BlockState neighbour, Direction direction) {
        if (neighbour.getBlock() instanceof FluidPipeBlock)
            return true;
        FluidTransportBehaviour transport = BlockEntityBehaviour.get(world, neighbourPos, FluidTransportBehaviour.TYPE);
        if (transport != null)
            return transport.canHaveFlowToward(neighbour, direction.getOpposite());
        return world instanceof Level level
            && level.getCapability(Capabilities.FluidHandler.BLOCK, neighbourPos, direction.getOpposite()) != null;
    }

    @Override
    public Class<FluidPipeBlockEntity> getBlockEntityClass() {
        return FluidPipeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FluidPipeBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.FLUID_PIPE.get();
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
