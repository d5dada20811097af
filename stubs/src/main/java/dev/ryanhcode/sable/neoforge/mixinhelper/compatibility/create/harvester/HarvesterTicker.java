// Stand-in for Sable: dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.harvester.HarvesterTicker, drops a harvester's items.
package dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.harvester;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class HarvesterTicker {
    private HarvesterTicker() {
    }

    public static void dropItem(Level level, ItemStack stack, BlockPos harvesterPos) {
        Block.popResource(level, harvesterPos, stack);
    }
}
