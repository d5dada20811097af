package com.rallarel.loconautics.mixin.create.kinetic;

import com.rallarel.loconautics.common.strand.StrandTemplates;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Kinetic block entities read while {@link StrandTemplates} is placing drop the network information
 * saved in their data, so they join the network they are placed into instead of restoring a stale
 * one. Guarded on the placer and on non-client reads, so normal loads keep everything.
 */
@Mixin(value = KineticBlockEntity.class, remap = false)
public abstract class KineticPlacingMixin {

    /**
     * Runs at TAIL so the clearing happens after Create's read has restored all saved data.
     */
    @Inject(method = "read", at = @At("TAIL"))
    private void loconautics$dropSavedNetwork(CompoundTag tag, HolderLookup.Provider registries,
                                              boolean clientPacket, CallbackInfo ci) {
        // Client packet reads are excluded, and so is any read outside placement, so synced and
        // normally loaded entities keep their network.
        if (!clientPacket && StrandTemplates.isPlacing())
            ((KineticBlockEntity) (Object) this).clearKineticInformation();
    }
}
