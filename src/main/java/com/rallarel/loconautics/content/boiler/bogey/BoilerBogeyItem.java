package com.rallarel.loconautics.content.boiler.bogey;

import com.rallarel.loconautics.foundation.ui.GuiCroppedItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Block item for the boiler bogey, marked as a {@link GuiCroppedItem}.
 */
public class BoilerBogeyItem extends BlockItem implements GuiCroppedItem {
	/**
	 * Adds no behaviour; the GuiCroppedItem marker is the only difference from BlockItem.
	 */
	public BoilerBogeyItem(Block block, Item.Properties properties) {
		super(block, properties);
	}
}
