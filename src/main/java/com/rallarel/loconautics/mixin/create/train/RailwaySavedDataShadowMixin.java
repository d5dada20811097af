/*
 * Brackets RailwaySavedData.save with two CreateTrainShadow calls: hideForSave runs before the
 * save body and restoreAfterSave runs at its return. The hide therefore happens ahead of any
 * serialization and the restore after it, so the two hooks depend on this order around a single
 * save.
 */
package com.rallarel.loconautics.mixin.create.train;

import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.simibubi.create.content.trains.RailwaySavedData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides shadow trains while {@code RailwaySavedData} is saved and puts them
 * back afterwards, so they are not written to disk.
 */
@Mixin(value = RailwaySavedData.class, remap = false)
public abstract class RailwaySavedDataShadowMixin {
    /**
     * This HEAD injection is not cancellable, so the original save still runs in full afterwards.
     */
    @Inject(method = "save", at = @At("HEAD"))
    private void loconautics$hideShadowTrains(CompoundTag nbt, HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> cir) {
        CreateTrainShadow.hideForSave();
    }

    /**
     * A RETURN injection fires at the method's return points, after the tag has been written.
     */
    @Inject(method = "save", at = @At("RETURN"))
    private void loconautics$restoreShadowTrains(CompoundTag nbt, HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> cir) {
        CreateTrainShadow.restoreAfterSave();
    }
}
