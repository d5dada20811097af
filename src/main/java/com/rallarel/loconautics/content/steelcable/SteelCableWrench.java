package com.rallarel.loconautics.content.steelcable;

import com.simibubi.create.AllItems;

import net.minecraft.world.item.ItemStack;

/**
 * Stateless helper for "is this stack a create wrench".
 */
public final class SteelCableWrench {

	private SteelCableWrench() {
	}

	/**
	 * Matches on the item alone, so any stack of Create's wrench counts.
	 */
	public static boolean isWrench(ItemStack stack) {
		return AllItems.WRENCH.isIn(stack);
	}
}
