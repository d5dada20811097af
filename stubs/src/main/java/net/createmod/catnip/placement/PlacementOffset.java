// Stand-in for Catnip: net.createmod.catnip.placement.PlacementOffset, where a helper places a block and how.
package net.createmod.catnip.placement;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class PlacementOffset {
    private final boolean success;
    private final BlockPos pos;
    private final Function<BlockState, BlockState> transform;

    private PlacementOffset(boolean success, BlockPos pos, Function<BlockState, BlockState> transform) {
        this.success = success;
        this.pos = pos;
        this.transform = transform == null ? Function.identity() : transform;
    }

    public static PlacementOffset fail() {
        return new PlacementOffset(false, null, null);
    }

    public static PlacementOffset success(BlockPos pos, Function<BlockState, BlockState> transform) {
        return new PlacementOffset(true, pos, transform);
    }

    public PlacementOffset withTransform(Function<BlockState, BlockState> transform) {
        return new PlacementOffset(success, pos, transform);
    }

    public boolean isSuccessful() {
        return success;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    /**
     * Sets the block and shrinks the stack but plays no placing sound, unlike Catnip, which plays
     * the placed block's sound.
     */
    public ItemInteractionResult placeInWorld(Level level, BlockItem blockItem, Player player, InteractionHand hand,
                                              BlockHitResult ray) {
        if (!success || !level.getBlockState(pos).canBeReplaced())
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide())
            return ItemInteractionResult.SUCCESS;
        BlockState state = transform.apply(blockItem.getBlock().defaultBlockState());
        level.setBlock(pos, state, 3);
        ItemStack held = player.getItemInHand(hand);
        if (!player.isCreative())
            held.shrink(1);
        return ItemInteractionResult.SUCCESS;
    }
}
