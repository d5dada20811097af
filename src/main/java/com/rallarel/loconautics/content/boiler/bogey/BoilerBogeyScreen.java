/*
 * Screen for BoilerBogeyMenu. It hands the four-row frequency texture and a fixed set of layout
 * numbers to BindFrequencyScreen, which decides what each number controls.
 */
package com.rallarel.loconautics.content.boiler.bogey;

import com.rallarel.loconautics.content.frequency.BindFrequencyScreen;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class BoilerBogeyScreen extends BindFrequencyScreen<BoilerBogeyBlockEntity, BoilerBogeyMenu> {
	/**
	 * Its four rows match the menu's rowCount of 4.
	 */
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("loconautics", "textures/gui/frequency/frequency_bind_4.png");

	public BoilerBogeyScreen(BoilerBogeyMenu menu, Inventory inv, Component title) {
		super(menu, inv, title, TEXTURE, 214, 153, 214, 153,
			19, 158, 119, 157, 179);
	}
}
