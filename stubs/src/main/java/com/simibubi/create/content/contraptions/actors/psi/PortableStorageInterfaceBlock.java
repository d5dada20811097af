// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock.
package com.simibubi.create.content.contraptions.actors.psi;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A portable storage interface facing FACING, for items or for fluids; POWERED parks it. */
public class PortableStorageInterfaceBlock extends Block implements IBE<PortableStorageInterfaceBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    private final boolean fluids;

    public PortableStorageInterfaceBlock(Properties properties, boolean fluids) {
        super(properties);
        this.fluids = fluids;
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, BlockStateProperties.POWERED);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public Class<PortableStorageInterfaceBlockEntity> getBlockEntityClass() {
        return PortableStorageInterfaceBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PortableStorageInterfaceBlockEntity> getBlockEntityType() {
        return fluids ? AllBlockEntityTypes.PORTABLE_FLUID_INTERFACE.get() : AllBlockEntityTypes.PORTABLE_STORAGE_INTERFACE.get();
    }
}
