// Stand-in for Create: com.simibubi.create.foundation.utility.BlockHelper.
package com.simibubi.create.foundation.utility;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerLevel;

public class BlockHelper {
    /** Breaks the block; each drop goes to the consumer (with the given chance) instead of the ground. */
    public static void destroyBlock(Level world, BlockPos pos, float effectChance, Consumer<ItemStack> droppedItemCallback) {
        BlockState state = world.getBlockState(pos);
        // In this stub the chance decides whether the drops are passed on and no break effect
        // plays, while in Create it gates only the effect and the drops always reach the callback.
        if (world instanceof ServerLevel server && world.random.nextFloat() < effectChance)
            for (ItemStack stack : Block.getDrops(state, server, pos, world.getBlockEntity(pos), null, ItemStack.EMPTY))
                droppedItemCallback.accept(stack);
        world.removeBlock(pos, false);
    }
}
