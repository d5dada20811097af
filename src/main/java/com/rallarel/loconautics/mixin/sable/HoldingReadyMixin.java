package com.rallarel.loconautics.mixin.sable;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;

import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * a holding chunk's collectReadySubLevels respawns every sub-level it may load. sub-levels that
 * TrainResidency reports as ghost-owned are kept out of that ready set, so they stay stored.
 */
@Mixin(value = SubLevelHoldingChunk.class, remap = false)
public abstract class HoldingReadyMixin {
    /**
     * only the canLoadSubLevel call inside collectReadySubLevels is wrapped.
     */
    @WrapOperation(
            method = "collectReadySubLevels",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/storage/holding/SubLevelHoldingChunk;canLoadSubLevel(Lnet/minecraft/server/level/ServerLevel;Ldev/ryanhcode/sable/sublevel/storage/serialization/SubLevelData;)Z"))
    private boolean loconautics$ghostOwned(final ServerLevel level, final SubLevelData data, final Operation<Boolean> original) {
        // the stock rule still applies first; ghostOwned can only remove sub-levels, and is asked
        // only when the stock check allows loading.
        return original.call(level, data) && !TrainResidency.ghostOwned(data.uuid());
    }
}
