/*
 * Watches each block change that the Sable physics system handles. It reports only changes that
 * turn a non-bogey block into a bogey or a bogey into something else. For those, it converts the
 * section-local coordinates to an absolute block position and notifies BogeyPlotChanges, passing
 * the server level shadowed from the system.
 */
package com.rallarel.loconautics.mixin.sable.train;

import com.rallarel.loconautics.trainphysics.spawn.BogeyPlotChanges;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports a bogey block being placed or removed in a sub-level's block store to
 * {@link BogeyPlotChanges}, hooked at the physics system's block change handler.
 */
@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public abstract class SubLevelPhysicsSystemBogeyBreakMixin {

    /**
     * Shadowed from the target so the callback can hand the system's own level to
     * BogeyPlotChanges.
     */
    @Shadow @Final private ServerLevel level;

    /**
     * Runs at HEAD, before the handler's own body, and never cancels it.
     */
    @Inject(method = "handleBlockChange", at = @At("HEAD"))
    private void loconautics$bogeyChanged(SectionPos sectionPos, LevelChunkSection section, int x, int y, int z,
                                          BlockState oldState, BlockState newState, CallbackInfo ci) {
        final boolean was = oldState.getBlock() instanceof AbstractBogeyBlock;
        final boolean is = newState.getBlock() instanceof AbstractBogeyBlock;
        // Equal flags mean no bogey was added or removed, as with bogey to another bogey state or
        // stone to air, so nothing is reported.
        if (was == is) return;

        // A section spans 16 blocks per axis, so shifting its coordinate left by 4 gives its
        // origin. Section (2,0,-1) with local (3,5,7) yields (35,5,-9).
        final BlockPos bogeyPos = new BlockPos(
                (sectionPos.x() << 4) + x,
                (sectionPos.y() << 4) + y,
                (sectionPos.z() << 4) + z);

        if (is) BogeyPlotChanges.placed(level, bogeyPos);
        else BogeyPlotChanges.removed(level, bogeyPos);
    }
}
