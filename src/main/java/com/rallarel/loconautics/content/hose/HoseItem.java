/*
 * Reuses the steel-cable item's behaviour, changing only the cable type it reports and its maximum
 * range. The range is read from the hose length config entry on every call rather than fixed at
 * construction.
 */
package com.rallarel.loconautics.content.hose;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.steelcable.SteelCableItem;
import com.rallarel.loconautics.content.steelcable.SteelCableType;

import net.minecraft.world.item.Item;

/**
 * The hose item: a {@link SteelCableItem} with the hose cable type and its own range.
 */
public class HoseItem extends SteelCableItem {
	public HoseItem(Item.Properties properties) {
		super(properties);
	}

	/** The hose's own cable type. */
	@Override
	public SteelCableType cableType() {
		return SteelCableType.HOSE_LINK;
	}

	/** The maximum hose length from the config. */
	@Override
	public double maxRange() {
		return LoconauticsConfig.HOSE_MAX_LENGTH.get();
	}
}
