// Stand-in for Minecraft: net.minecraft.world.item.ShovelItem.
package net.minecraft.world.item;

/**
 * No tier and no flattening of blocks on use, unlike Minecraft's shovel.
 */
public class ShovelItem extends Item {
    public ShovelItem(Item.Properties properties) {
        super(properties);
    }
}
