// Stand-in for Minecraft: net.minecraft.world.level.block.entity.HopperBlockEntity, a hopper's five slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/** A hopper's five slots (saved as a chest's are); every 8 ticks it takes one item from the item handler above it. */
public class HopperBlockEntity extends ChestBlockEntity {
    private int cooldown;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state);
    }

    @Override
    public int getContainerSize() {
        return 5;
    }

    /** Takes the first item the block above offers downwards into a slot that holds it. */
    public static void pullItems(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldown > 0)
            return;
        // The cooldown restarts here even when nothing moves. Minecraft's hopper resets it only
        // after a transfer, and it also pushes items and picks up item entities.
        hopper.cooldown = 8;
        IItemHandler above = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.above(), Direction.DOWN);
        if (above == null)
            return;
        for (int from = 0; from < above.getSlots(); from++) {
            ItemStack offered = above.extractItem(from, 1, true);
            if (offered.isEmpty())
                continue;
            for (int slot = 0; slot < hopper.getContainerSize(); slot++) {
                ItemStack held = hopper.getItem(slot);
                if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, offered) && held.getCount() < held.getMaxStackSize()) {
                    ItemStack taken = above.extractItem(from, 1, false);
                    if (held.isEmpty())
                        hopper.setItem(slot, taken);
                    else
                        held.grow(taken.getCount());
                    hopper.setChanged();
                    return;
                }
            }
        }
    }
}
