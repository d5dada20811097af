// Stand-in for Create: com.simibubi.create.AllTags.
package com.simibubi.create;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Create's block and item tags the mod checks. */
public class AllTags {
    /**
     * Only a few of Create's block tags are declared here; Create's own enum has many more.
     */
    public enum AllBlockTags {
        TRACKS, COPYCAT_ALLOW, COPYCAT_DENY, PLOUGH_BLACKLIST, PLOUGH_WHITELIST;

        public final TagKey<Block> tag = TagKey.create(Registries.BLOCK, Create.asResource(name().toLowerCase(Locale.ROOT)));

        public boolean matches(Block block) {
            return block.defaultBlockState().is(tag);
        }

        public boolean matches(BlockState state) {
            return state.is(tag);
        }
    }

    public enum AllItemTags {
        CONTRAPTION_CONTROLLED;

        public final TagKey<Item> tag = TagKey.create(Registries.ITEM, Create.asResource(name().toLowerCase(Locale.ROOT)));

        public boolean matches(Item item) {
            return new ItemStack(item).is(tag);
        }
    }
}
