/*
 * Widens how a contraption decides that two neighbouring blocks are joined. A wrapper around the
 * super glue check inside moveBlock keeps every original positive. For carriage contraptions only,
 * it then also looks for Simulated honey glue that covers both blocks. When Simulated is absent,
 * the check answers false instead of failing.
 */
package com.rallarel.loconautics.mixin.create.contraption;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.trains.entity.CarriageContraption;

import dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity;
import dev.simulated_team.simulated.service.SimConfigService;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Joining a contraption normally stops at super glue; for carriages, Simulated's honey glue
 * joins blocks too.
 */
@Mixin(value = Contraption.class, remap = false)
public abstract class CarriageHoneyGlueMixin {

    /**
     * Wraps only the isGlued call inside moveBlock, so the rest of block movement is unchanged.
     */
    @WrapOperation(method = "moveBlock",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/contraptions/glue/SuperGlueEntity;isGlued(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Ljava/util/Set;)Z"))
    private boolean loconautics$honeyGlueJoinsCarriage(final LevelAccessor level, final BlockPos pos, final Direction side,
                                                      final Set<SuperGlueEntity> cached, final Operation<Boolean> original) {
        // Super glue wins immediately, and honey glue is never searched in that case.
        if (original.call(level, pos, side, cached)) return true;
        // The cast through Object is needed because the mixin class is not a Contraption at
        // compile time.
        if (!((Object) this instanceof CarriageContraption)) return false;
        // Simulated types are touched only inside honeyGlued. If they cannot be loaded, the
        // NoClassDefFoundError surfaces at this call.
        try {
            return honeyGlued(level, pos, pos.relative(side));
        } catch (final NoClassDefFoundError ignored) {
            // Simulated classes not available
            return false;
        }
    }

    private static boolean honeyGlued(final LevelAccessor level, final BlockPos pos, final BlockPos next) {
        // The range comes from Simulated's server assembly config.
        final int range = SimConfigService.INSTANCE.server().assembly.honeyGlueRange.get();
        // The search box spans both blocks and is grown by range on every side. For example, a
        // range of 2 turns a 1×1×2 span into a 5×5×6 box.
        for (final HoneyGlueEntity glue : level.getEntitiesOfClass(HoneyGlueEntity.class,
                SuperGlueEntity.span(pos, next).inflate(range))) {
            // A glue entity counts only if it contains both positions. Glue touching just one of
            // them does not join the pair.
            if (glue.contains(pos) && glue.contains(next)) return true;
        }
        return false;
    }
}
