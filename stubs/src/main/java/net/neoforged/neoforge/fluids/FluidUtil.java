// Stand-in for NeoForge: net.neoforged.neoforge.fluids.FluidUtil, a held bucket used on a block's fluid handler.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.jetbrains.annotations.Nullable;

public final class FluidUtil {
    private FluidUtil() {
    }

    /**
     * The bucket in the player's hand and the block's fluid handler on that side trade a bucketful: a filled
     * bucket empties into the handler (if it takes all of it) and becomes an empty bucket; an empty bucket
     * takes a bucketful out (if there is one, of a fluid with a bucket) and becomes that fluid's bucket.
     * False when the block has no fluid handler or nothing moved.
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos, @Nullable Direction side) {
        // Handles only a vanilla BucketItem, plays no sound and uses up the bucket even in
        // creative mode, whereas NeoForge's version takes any fluid-handler item, plays sounds and
        // leaves a creative player's container unchanged.
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        ItemStack held = player.getItemInHand(hand);
        if (handler == null || !(held.getItem() instanceof BucketItem bucket))
            return false;
        if (bucket.content != Fluids.EMPTY) {
            FluidStack full = new FluidStack(bucket.content, FluidType.BUCKET_VOLUME);
            if (handler.fill(full, IFluidHandler.FluidAction.SIMULATE) != FluidType.BUCKET_VOLUME)
                return false;
            handler.fill(full, IFluidHandler.FluidAction.EXECUTE);
            exchange(player, hand, held, new ItemStack(Items.BUCKET));
            return true;
        }
        FluidStack drained = handler.drain(FluidType.BUCKET_VOLUME, IFluidHandler.FluidAction.SIMULATE);
        // Only a BaseFlowingFluid's bucket is found here, so draining vanilla water or lava gives
        // false.
        Item filled = drained.getFluid() instanceof BaseFlowingFluid fluid ? fluid.getBucket() : null;
        if (drained.getAmount() != FluidType.BUCKET_VOLUME || filled == null)
            return false;
        handler.drain(FluidType.BUCKET_VOLUME, IFluidHandler.FluidAction.EXECUTE);
        exchange(player, hand, held, new ItemStack(filled));
        return true;
    }

    /** One of the held stack is used up for the result: it takes the hand if the stack is gone, else the inventory. */
    private static void exchange(Player player, InteractionHand hand, ItemStack held, ItemStack result) {
        held.shrink(1);
        if (held.isEmpty())
            player.setItemInHand(hand, result);
        else
            player.getInventory().placeItemBackInInventory(result);
    }
}
