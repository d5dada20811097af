// Stand-in for Minecraft: net.minecraft.world.level.block.TntBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * This stub has no UNSTABLE property and no priming.
 */
public class TntBlock extends Block {
    public TntBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
