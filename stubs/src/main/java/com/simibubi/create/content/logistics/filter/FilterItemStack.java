// Stand-in for Create: com.simibubi.create.content.logistics.filter.FilterItemStack.
package com.simibubi.create.content.logistics.filter;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item filter: an empty filter lets everything through, else items of the same kind. */
public class FilterItemStack {
    private final ItemStack filterItemStack;

    protected FilterItemStack(ItemStack filter) {
        this.filterItemStack = filter.copy();
    }

    public static FilterItemStack of(ItemStack filter) {
        return new FilterItemStack(filter);
    }

    public static FilterItemStack empty() {
        return of(ItemStack.EMPTY);
    }

    public ItemStack item() {
        return filterItemStack;
    }

    public boolean isEmpty() {
        return filterItemStack.isEmpty();
    }

    public boolean test(Level world, ItemStack stack) {
        // Only the item kind is compared in this stub, unlike Create, which also reads list and
        // attribute filter items.
        return isEmpty() || ItemStack.isSameItem(filterItemStack, stack);
    }
}
