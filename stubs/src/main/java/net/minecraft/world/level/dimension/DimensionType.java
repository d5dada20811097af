// Stand-in for Minecraft: net.minecraft.world.level.dimension.DimensionType.
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** The shape of a dimension: its lowest block, its height and the blocks that burn for ever in it. */
public record DimensionType(int minY, int height, TagKey<Block> infiniburn) {
    /**
     * Minecraft's record has many more components and keeps these types in a registry rather than
     * as constants.
     */
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384,
            TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("infiniburn_overworld")));
    public static final DimensionType NETHER = new DimensionType(0, 256,
            TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("infiniburn_nether")));
}
