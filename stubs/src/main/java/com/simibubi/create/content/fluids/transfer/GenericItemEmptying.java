// Stand-in for Create: com.simibubi.create.content.fluids.transfer.GenericItemEmptying.
package com.simibubi.create.content.fluids.transfer;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

public class GenericItemEmptying {
    /** A filled bucket can be poured out. */
    public static boolean canItemBeEmptied(Level world, ItemStack stack) {
        // Only buckets here; Create also empties potions and other fluid-holding items.
        return stack.getItem() instanceof BucketItem bucket && bucket.content != Fluids.EMPTY;
    }
}
