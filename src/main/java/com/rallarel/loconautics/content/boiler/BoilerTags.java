package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.LoconauticsConstants;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Block tags for the boiler's parts.
 */
public final class BoilerTags {
    /**
     * Only holds tag keys. Which blocks belong to each tag comes from tag data, not from here.
     */
    private BoilerTags() {}

    /** Blocks that count as fireboxes. */
    public static final TagKey<Block> BOILER_FIREBOX = BlockTags.create(LoconauticsConstants.id("boiler_firebox"));

    /** Blocks that count as boiler body. */
    public static final TagKey<Block> BOILER_BODY = BlockTags.create(LoconauticsConstants.id("boiler_body"));

    /** Blocks that count as smokestacks. */
    public static final TagKey<Block> SMOKESTACK = BlockTags.create(LoconauticsConstants.id("smokestack"));
    /** Blocks that count as hatches. */
    public static final TagKey<Block> HATCHES = BlockTags.create(LoconauticsConstants.id("hatches"));
}
