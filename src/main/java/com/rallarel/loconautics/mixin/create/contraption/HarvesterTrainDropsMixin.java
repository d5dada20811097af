/*
 * Sends items harvested through Sable's harvester ticker into a train at the harvester's position
 * whenever that deposit succeeds.
 */
package com.rallarel.loconautics.mixin.create.contraption;

import com.rallarel.loconautics.trainphysics.actors.TrainActorDrops;

import dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.harvester.HarvesterTicker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Harvester drops are deposited into a train at the harvester's position when possible.
 */
@Mixin(value = HarvesterTicker.class, remap = false)
public abstract class HarvesterTrainDropsMixin {

    /**
     * Injected at the head of the static dropItem, so it runs before any item is placed in the
     * world.
     */
    @Inject(method = "dropItem", at = @At("HEAD"), cancellable = true, remap = false)
    private static void loconautics$dropIntoCarriage(Level level, ItemStack stack, BlockPos harvesterPos,
                                                     CallbackInfo ci) {
        // When depositInPlace returns false, the call is not cancelled and the original drop goes
        // ahead with the same stack.
        if (TrainActorDrops.depositInPlace(level, harvesterPos, stack)) ci.cancel();
    }
}
