// Stand-in for Create: com.simibubi.create.foundation.item.ItemHelper.
package com.simibubi.create.foundation.item;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class ItemHelper {
    /** Takes up to maxAmount of the first matching kind of item, from every slot holding it. */
    public static ItemStack extract(IItemHandler inv, Predicate<ItemStack> test, int maxAmount, boolean simulate) {
        ItemStack extracted = ItemStack.EMPTY;
        for (int slot = 0; slot < inv.getSlots() && extracted.getCount() < maxAmount; slot++) {
            ItemStack inSlot = inv.getStackInSlot(slot);
            if (inSlot.isEmpty() || !test.test(inSlot))
                continue;
            if (!extracted.isEmpty() && !ItemStack.isSameItemSameComponents(extracted, inSlot))
                continue;
            ItemStack taken = inv.extractItem(slot, maxAmount - extracted.getCount(), simulate);
            if (extracted.isEmpty())
                extracted = taken.copy();
            else
                extracted.grow(taken.getCount());
        }
        return extracted;
    }
}
