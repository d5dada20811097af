package com.rallarel.loconautics.mixin.create.contraption;

import com.rallarel.loconautics.trainphysics.actors.TrainActorDrops;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Items from a tree cut by a saw are handed to {@link TrainActorDrops} first, which may deposit them
 * in place of Create's {@code dropItemFromCutTree}; only when it refuses does the normal drop run.
 */
@Mixin(value = SawBlockEntity.class, remap = false)
public abstract class SawTrainDropsMixin {

    @Inject(method = "dropItemFromCutTree", at = @At("HEAD"), cancellable = true, remap = false)
    private void loconautics$dropIntoCarriage(BlockPos pos, ItemStack stack, CallbackInfo ci) {
        // At runtime this is the SawBlockEntity the mixin is applied to.
        BlockEntity self = (BlockEntity) (Object) this;
        // Uses the saw's own level and position; when depositInPlace returns false, Create's drop
        // runs unchanged.
        if (TrainActorDrops.depositInPlace(self.getLevel(), self.getBlockPos(), stack))
            ci.cancel();
    }
}
