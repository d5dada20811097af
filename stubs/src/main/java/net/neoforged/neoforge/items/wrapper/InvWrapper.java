// Stand-in for NeoForge: net.neoforged.neoforge.items.wrapper.InvWrapper, a vanilla container seen as an item handler.
package net.neoforged.neoforge.items.wrapper;

import java.util.AbstractList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/** The container's slots as an item handler: every change goes straight to the container. */
public class InvWrapper extends ItemStackHandler {
    /**
     * Unlike NeoForge, isItemValid and the slot limit do not come from the container's
     * canPlaceItem and getMaxStackSize here.
     */
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
        stacks = new AbstractList<>() {
            @Override
            public ItemStack get(int slot) {
                return inv.getItem(slot);
            }

            @Override
            public ItemStack set(int slot, ItemStack stack) {
                ItemStack old = inv.getItem(slot);
                inv.setItem(slot, stack);
                return old;
            }

            @Override
            public int size() {
                return inv.getContainerSize();
            }
        };
    }

    @Override
    protected void onContentsChanged(int slot) {
        inv.setChanged();
    }
}
