// Stand-in for NeoForge: net.neoforged.neoforge.capabilities.IBlockCapabilityProvider.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface IBlockCapabilityProvider<T, C> {
    /** The capability at this block, or null if it has none for this context. */
    T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context);
}
