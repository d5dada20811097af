/*
 * Registers the rope winch block as a Sable assembly listener. After assembly moves the block,
 * StrandRemap receives the origin and resulting levels plus the old and new positions, so the
 * winch's strands follow it.
 */
package com.rallarel.loconautics.mixin.steelcable;

import com.rallarel.loconautics.common.strand.StrandRemap;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/** Winch strands follow their block when it is moved during assembly. */
@Mixin(value = RopeWinchBlock.class, remap = false)
public abstract class RopeWinchAssemblyMixin implements BlockSubLevelAssemblyListener {

    @Override
    public void afterMove(final ServerLevel originLevel, final ServerLevel resultingLevel,
            final BlockState newState, final BlockPos oldPos, final BlockPos newPos) {
        // This is the same call the rope connector makes, so both block kinds remap identically.
        StrandRemap.afterMove(originLevel, resultingLevel, oldPos, newPos);
    }
}
