// Stand-in for Create: com.simibubi.create.content.contraptions.actors.roller.RollerBlock.
package com.simibubi.create.content.contraptions.actors.roller;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A mechanical roller facing one of the four horizontal directions, the way it paves. */
public class RollerBlock extends Block implements IBE<RollerBlockEntity> {
    public RollerBlock(Properties properties) {
        super(properties);
        // Create registers this behaviour when the block is registered, not in the block's
        // constructor.
        MovementBehaviour.REGISTRY.register(this, new RollerMovementBehaviour());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public Class<RollerBlockEntity> getBlockEntityClass() {
        return RollerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RollerBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.MECHANICAL_ROLLER.get();
    }
}
