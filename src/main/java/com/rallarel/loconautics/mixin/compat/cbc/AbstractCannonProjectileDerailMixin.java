/*
 * Passes each cannon projectile impact, with its level, hit result and projectile context, to the
 * train compatibility layer after the projectile's own impact handling. The mixin is pseudo and
 * unmapped, so it only takes effect when the cannon projectile class is present.
 */
package com.rallarel.loconautics.mixin.compat.cbc;

import com.rallarel.loconautics.compat.cbc.CbcTrainCompat;

import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;

@Pseudo
@Mixin(value = AbstractCannonProjectile.class, remap = false)
public abstract class AbstractCannonProjectileDerailMixin {

    /**
     * TAIL places the call before the final return of onImpact, so if that method returns early
     * elsewhere this call does not run.
     */
    @Inject(method = "onImpact", at = @At("TAIL"))
    private void loconautics$derailOnImpact(HitResult hitResult, AbstractCannonProjectile.ImpactResult impactResult, ProjectileContext projectileContext, CallbackInfoReturnable<Boolean> cir) {
        AbstractCannonProjectile self = (AbstractCannonProjectile) (Object) this;
        CbcTrainCompat.onShellImpact(self.level(), hitResult, projectileContext);
    }
}
