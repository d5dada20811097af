/*
 * Client screen for the bearing axle menu. It adds nothing to the shared frequency screen and only
 * fixes its type parameters to the bearing axle block entity and menu.
 */
package com.rallarel.loconautics.content.bearingaxle;

import com.rallarel.loconautics.content.frequency.BindFrequencyScreen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Reuses the shared two-row {@link BindFrequencyScreen}.
 */
public class BearingAxleScreen extends BindFrequencyScreen<BearingAxleBlockEntity, BearingAxleMenu> {

    public BearingAxleScreen(BearingAxleMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }
}
