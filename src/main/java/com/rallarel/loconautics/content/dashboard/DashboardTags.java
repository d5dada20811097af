/*
 * Holds the block tag key named "dashboard" under the mod's namespace, for code that checks block
 * membership.
 */
package com.rallarel.loconautics.content.dashboard;

import com.rallarel.loconautics.LoconauticsConstants;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** The {@code dashboard} block tag. */
public final class DashboardTags
{
	public static final TagKey<Block> DASHBOARD = BlockTags.create(LoconauticsConstants.id("dashboard"));

	/**
	 * Only holds a constant and is never meant to be created.
	 */
	private DashboardTags()
	{
	}
}
