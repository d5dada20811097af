// Stand-in for Create: com.simibubi.create.content.equipment.wrench.IWrenchable.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** A block the wrench turns (click) or picks up (sneak-click). */
public interface IWrenchable {
    /** Turns the block around the clicked face's axis. */
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level world = context.getLevel();
        BlockState rotated = getRotatedBlockState(state, context.getClickedFace());
        if (!rotated.canSurvive(world, context.getClickedPos()))
            return InteractionResult.PASS;
        world.setBlock(context.getClickedPos(), updateAfterWrenched(rotated, context), 3);
        playRotateSound(world, context.getClickedPos());
        return InteractionResult.SUCCESS;
    }

    default BlockState updateAfterWrenched(BlockState newState, UseOnContext context) {
        return Block.updateFromNeighbourShapes(newState, context.getLevel(), context.getClickedPos());
    }

    /** Breaks the block and gives its drops to the player. */
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level world = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (!(world instanceof ServerLevel serverLevel))
            return InteractionResult.SUCCESS;
        if (player != null && !player.isCreative())
            Block.getDrops(state, serverLevel, pos, world.getBlockEntity(pos), player, context.getItemInHand())
                .forEach(stack -> player.getInventory().placeItemBackInInventory(stack));
        // No break event is posted first, so nothing can cancel the pickup; Create posts one and
        // stops if it is canceled.
        world.destroyBlock(pos, false);
        playRemoveSound(world, pos);
        return InteractionResult.SUCCESS;
    }

    static void playRemoveSound(Level world, BlockPos pos) {
        world.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, .5f, 1f);
    }

    static void playRotateSound(Level world, BlockPos pos) {
        world.playSound(null, pos, SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.BLOCKS, .5f, 1f);
    }

    /** A quarter turn clockwise around the targeted face's axis (only vertical here). */
    default BlockState getRotatedBlockState(BlockState originalState, Direction targetedFace) {
        // Ignores targetedFace: every click turns the block about the vertical axis, whereas
        // Create turns it about the clicked face's axis.
        return originalState.rotate(Rotation.CLOCKWISE_90);
    }
}
