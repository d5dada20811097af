package com.rallarel.loconautics.content.smokestack;

import com.rallarel.loconautics.content.boiler.BoilerAttach;

import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementHelpers;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Vertical column placement for the smokestack. Right-clicking a smokestack with a smokestack in
 * hand places the new segment at the end of the column, above or below depending on which half
 * of the block was clicked.
 */
public final class SmokestackPlacement implements IPlacementHelper {

    /**
     * Registered in the static initializer, so the ID only exists once the class has been loaded;
     * init() forces that.
     */
    public static final int ID = PlacementHelpers.register(new SmokestackPlacement());

    /**
     * Private, so the registered instance is the only one.
     */
    private SmokestackPlacement() {}

    /** Forces this class to load so the helper gets registered. */
    public static void init() {}

    @Override
    public Predicate<ItemStack> getItemPredicate() {
        return stack -> stack.getItem() instanceof BlockItem item && item.getBlock() instanceof SmokestackBlock;
    }

    @Override
    public Predicate<BlockState> getStatePredicate() {
        return state -> state.getBlock() instanceof SmokestackBlock;
    }

    @Override
    public PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray) {
        // Upper half extends the column up, lower half down; walk past the existing smokestacks.
        Direction dir = (ray.getLocation().y - pos.getY() >= 0.5) ? Direction.UP : Direction.DOWN;
        BlockPos cursor = pos.relative(dir);
        // Skips every contiguous smokestack, so the new segment lands just past the end of the
        // column and not next to the clicked block.
        while (level.getBlockState(cursor).getBlock() instanceof SmokestackBlock) {
            cursor = cursor.relative(dir);
        }

        // Fails when the column reaches the build-height limit or the next block is occupied by
        // something that cannot be replaced.
        if (!level.isInWorldBounds(cursor) || !level.getBlockState(cursor).canBeReplaced()) {
            return PlacementOffset.fail();
        }

        // The block state placed is whatever BoilerAttach.settled gives for the target position,
        // not the held item's default state.
        return PlacementOffset.success(cursor, BoilerAttach.settled(level, cursor));
    }
}
