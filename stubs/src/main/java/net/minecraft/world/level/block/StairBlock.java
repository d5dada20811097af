// Stand-in for Minecraft: net.minecraft.world.level.block.StairBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class StairBlock extends Block {
    /**
     * The base state is ignored here, unlike Minecraft's stairs, which keep it.
     */
    public StairBlock(BlockState base, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
