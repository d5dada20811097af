// Stand-in for Minecraft: net.minecraft.world.level.block.BubbleColumnBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * No drag-down property or behaviour, unlike Minecraft's bubble column.
 */
public class BubbleColumnBlock extends Block {
    public BubbleColumnBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
