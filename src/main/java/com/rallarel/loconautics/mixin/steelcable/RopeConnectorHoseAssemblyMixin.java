/*
 * Makes the rope connector block a Sable assembly listener. Whenever assembly moves one of these
 * blocks, StrandRemap receives both levels and both positions so the strands attached there follow
 * the block into its new place.
 */
package com.rallarel.loconautics.mixin.steelcable;

import com.rallarel.loconautics.common.strand.StrandRemap;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/** Strands follow their block into a moved or new rigid body. */
@Mixin(value = RopeConnectorBlock.class, remap = false)
public abstract class RopeConnectorHoseAssemblyMixin implements BlockSubLevelAssemblyListener {

    /**
     * The new block state is ignored; only the levels and positions reach the remap.
     */
    @Override
    public void afterMove(final ServerLevel originLevel, final ServerLevel resultingLevel,
            final BlockState newState, final BlockPos oldPos, final BlockPos newPos) {
        StrandRemap.afterMove(originLevel, resultingLevel, oldPos, newPos);
    }
}
