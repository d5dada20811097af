package com.rallarel.loconautics.mixin.create.contraption;

import com.rallarel.loconautics.trainphysics.actors.TrainActorDrops;
import com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops from a block breaker are deposited into a train at its position when possible,
 * instead of being dropped in the world.
 */
@Mixin(value = BlockBreakingKineticBlockEntity.class, remap = false)
public abstract class BlockBreakerTrainDropsMixin {

    @Inject(method = "lambda$onBlockBroken$0", at = @At("HEAD"), cancellable = true, remap = false)
    private void loconautics$dropIntoCarriage(Vec3 vec, ItemStack stack, CallbackInfo ci) {
        BlockEntity self = (BlockEntity) (Object) this;
        // Runs for each dropped stack. If the train accepts the stack, the world drop is
        // cancelled. Otherwise the original drop goes ahead.
        if (TrainActorDrops.depositInPlace(self.getLevel(), self.getBlockPos(), stack)) ci.cancel();
    }
}
