/*
 * Calls CrnCartDisplays.tick with the display block entity at the start of each of its ticks,
 * before the display's own tick code. Pseudo lets the mixin target the class by name without the
 * class being present at build time.
 */
package com.rallarel.loconautics.mixin.client;

import com.rallarel.loconautics.compat.crn.CrnCartDisplays;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each tick of a CR&N Advanced Display block entity to {@link CrnCartDisplays}.
 */
@Pseudo
@Mixin(targets = "de.mrjulsen.crn.block.blockentity.AdvancedDisplayBlockEntity", remap = false)
public abstract class AdvancedDisplayCartMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void loconautics$tickOnCart(CallbackInfo ci) {
        CrnCartDisplays.tick((BlockEntity) (Object) this);
    }
}
