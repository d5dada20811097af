// Stand-in for Minecraft: net.minecraft.world.item.BucketItem.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

/** A bucket holding one fluid (or none). The blocks that take or give a bucketful do it in their own use. */
public class BucketItem extends Item {
    /**
     * Unlike Minecraft's bucket, which fills or empties when used, this item has no use of its
     * own.
     */
    public final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }
}
