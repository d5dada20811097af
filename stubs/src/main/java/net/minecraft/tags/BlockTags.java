// Stand-in for Minecraft: net.minecraft.tags.BlockTags, vanilla block tags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * This stub defines only five block tags, while Minecraft's BlockTags defines many more.
 */
public final class BlockTags {
    public static final TagKey<Block> LEAVES = create(ResourceLocation.withDefaultNamespace("leaves"));
    public static final TagKey<Block> NEEDS_DIAMOND_TOOL = create(ResourceLocation.withDefaultNamespace("needs_diamond_tool"));
    public static final TagKey<Block> NEEDS_IRON_TOOL = create(ResourceLocation.withDefaultNamespace("needs_iron_tool"));
    public static final TagKey<Block> NEEDS_STONE_TOOL = create(ResourceLocation.withDefaultNamespace("needs_stone_tool"));
    public static final TagKey<Block> PORTALS = create(ResourceLocation.withDefaultNamespace("portals"));

    private BlockTags() {
    }

    public static TagKey<Block> create(ResourceLocation id) { return TagKey.create(Registries.BLOCK, id); }
}
