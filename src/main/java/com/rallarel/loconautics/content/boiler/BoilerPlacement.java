/*
 * Pole-style placement helper for blocks with a directional facing property. The axis PoleHelper
 * extends along is read from that facing property on each state. The item filter given to the
 * constructor is kept only so getItemPredicate can return it.
 */
package com.rallarel.loconautics.content.boiler;

import com.simibubi.create.foundation.placement.PoleHelper;

import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BoilerPlacement extends PoleHelper<Direction> {
    private final Predicate<ItemStack> itemPredicate;

    public BoilerPlacement(Predicate<BlockState> matchesState, Predicate<ItemStack> itemPredicate,
                           Property<Direction> facing) {
        super(matchesState, state -> state.getValue(facing).getAxis(), facing);
        this.itemPredicate = itemPredicate;
    }

    public Predicate<ItemStack> getItemPredicate() {
        return itemPredicate;
    }
}
