// Stand-in for Create: com.simibubi.create.content.contraptions.actors.harvester.HarvesterBlock, an actor that reaps the crops it passes.
package com.simibubi.create.content.contraptions.actors.harvester;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class HarvesterBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<HarvesterBlock> CODEC = simpleCodec(HarvesterBlock::new);

    public HarvesterBlock(Properties properties) {
        super(properties);
        // Create registers this behaviour when the block is registered, not in the constructor;
        // this stub also lacks Create's harvester block entity.
        MovementBehaviour.REGISTRY.register(this, new HarvesterMovementBehaviour());
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
