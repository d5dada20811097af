/*
 * Makes the glass pipe turn back into a straight industrial pipe when wrenched, keeping its axis
 * and water, and makes pick-block give the industrial pipe item.
 */
package com.rallarel.loconautics.content.industrial;

import com.simibubi.create.content.fluids.pipes.GlassFluidPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.HitResult;

/**
 * The windowed form of a straight {@link IndustrialPipeBlock} run. It has no item of its own: it
 * is picked as the industrial pipe, and a wrench turns it back into one.
 */
public class IndustrialGlassPipeBlock extends GlassFluidPipeBlock {

    public IndustrialGlassPipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // The swap runs on the server only. getAxisState builds a straight industrial pipe along
        // the same AXIS and WATERLOGGED is copied so no water is lost. Both sides return SUCCESS,
        // so the click is consumed and the hand swings.
        if (!level.isClientSide)
            level.setBlockAndUpdate(pos, IndustrialBlocks.PIPE.get().getAxisState(state.getValue(AXIS))
                    .setValue(BlockStateProperties.WATERLOGGED, state.getValue(BlockStateProperties.WATERLOGGED)));
        return InteractionResult.SUCCESS;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos,
                                       Player player) {
        // The state and hit are ignored: every glass pipe yields the same industrial pipe item.
        return new ItemStack(IndustrialBlocks.PIPE_ITEM.get());
    }
}
