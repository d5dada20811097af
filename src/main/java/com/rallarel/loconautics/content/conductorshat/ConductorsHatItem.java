/*
 * Makes the dyed conductor's hat, which inherits its fixed colour and right-click head equipping
 * from ConductorsHeadwearItem.
 */
package com.rallarel.loconautics.content.conductorshat;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

/**
 * A conductor's hat in one dye colour, worn on the head. The colour picker ({@code ScrollPickerHandler})
 * swaps it for the same hat in another colour.
 */
public class ConductorsHatItem extends ConductorsHeadwearItem {

    public ConductorsHatItem(Item.Properties properties, DyeColor color) {
        super(properties, color);
    }
}
