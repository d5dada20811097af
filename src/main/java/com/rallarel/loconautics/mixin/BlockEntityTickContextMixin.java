/*
 * Brackets each server-side block entity tick with calls into TrainAdvancements. The tick's head
 * reports the ticking block entity, and its return reports null, so the value is set only for the
 * length of one tick.
 */
package com.rallarel.loconautics.mixin;

import com.rallarel.loconautics.common.advancement.TrainAdvancements;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link TrainAdvancements} which server-side block entity is ticking, and clears it
 * again once the tick returns.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity", remap = false)
public abstract class BlockEntityTickContextMixin {

    @Shadow @Final private BlockEntity blockEntity;

    @Inject(method = "tick", at = @At("HEAD"))
    private void loconautics$enter(CallbackInfo ci) {
        // Client levels and block entities without a level are skipped at both ends. The enter and
        // exit checks must stay identical, or a reported block entity could stay set after its
        // tick.
        if (blockEntity.getLevel() == null || blockEntity.getLevel().isClientSide) return;
        TrainAdvancements.blockEntityTicking(blockEntity);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void loconautics$exit(CallbackInfo ci) {
        if (blockEntity.getLevel() == null || blockEntity.getLevel().isClientSide) return;
        TrainAdvancements.blockEntityTicking(null);
    }
}
