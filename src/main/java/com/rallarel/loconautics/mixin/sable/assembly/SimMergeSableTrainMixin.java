/*
 * Hooks the Simulated disassembly that folds one sub-level into another at a goal position. At the
 * start of disassembleSubLevel it finds the server sub-level containing the goal. It cancels the
 * whole call when ArticulationLinks reports that body and the one being disassembled as hinged. At
 * the end it reports the finished merge to SubLevelMergeWatcher with both IDs. Both hooks do
 * nothing on a client level or when the goal lies outside any server sub-level.
 */
package com.rallarel.loconautics.mixin.sable.assembly;

import com.rallarel.loconautics.trainphysics.spawn.ArticulationLinks;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelMergeWatcher;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SimAssemblyHelper.class, remap = false)
public abstract class SimMergeSableTrainMixin {

    @Inject(method = "disassembleSubLevel", at = @At("HEAD"), cancellable = true, remap = false)
    private static void loconautics$keepHingedCarsApart(Level level, SubLevel toDisassemble,
                                                       BlockPos subLevelAnchor, BlockPos disassemblyGoal,
                                                       Rotation rotation, boolean playSound,
                                                       CallbackInfo ci) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!(Sable.HELPER.getContaining(serverLevel, disassemblyGoal) instanceof ServerSubLevel host)) return;

        // Cancelling here skips the whole disassembly, so hinged cars stay separate bodies and the
        // tail hook below does not run for this call.
        if (ArticulationLinks.hinged(serverLevel, toDisassemble.getUniqueId(), host.getUniqueId())) ci.cancel();
    }

    @Inject(method = "disassembleSubLevel", at = @At("TAIL"), remap = false)
    private static void loconautics$mergeTrains(Level level, SubLevel toDisassemble, BlockPos subLevelAnchor,
                                               BlockPos disassemblyGoal, Rotation rotation, boolean playSound,
                                               CallbackInfo ci) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!(toDisassemble instanceof ServerSubLevel gone)) return;
        if (!(Sable.HELPER.getContaining(serverLevel, disassemblyGoal) instanceof ServerSubLevel host)) return;

        // The ID of the body that was disassembled goes first and the receiving host's ID second.
        SubLevelMergeWatcher.onMerged(serverLevel, gone.getUniqueId(), host.getUniqueId());
    }
}
