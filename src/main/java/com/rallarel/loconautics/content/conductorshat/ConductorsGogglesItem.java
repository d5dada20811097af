/*
 * Makes the dyed conductor's goggles, which carry their colour and head-slot equipping from
 * ConductorsHeadwearItem.
 */
package com.rallarel.loconautics.content.conductorshat;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

/**
 * Conductor's goggles in one dye colour, worn on the head (or in a Curios slot). {@link
 * ConductorsGoggles#registerWearing} makes Create count them as its goggles.
 */
public class ConductorsGogglesItem extends ConductorsHeadwearItem {

    public ConductorsGogglesItem(Item.Properties properties, DyeColor color) {
        // The colour is fixed for this item instance.
        super(properties, color);
    }
}
