// Stand-in for Minecraft: net.minecraft.world.level.block.IceBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's ice, this stub never melts on its own.
 */
public class IceBlock extends Block {
    public IceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static BlockState meltsInto() {
        return Blocks.WATER.defaultBlockState();
    }
}
