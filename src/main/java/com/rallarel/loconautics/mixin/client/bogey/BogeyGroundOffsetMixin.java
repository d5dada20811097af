package com.rallarel.loconautics.mixin.client.bogey;

import com.rallarel.loconautics.common.BogeyGroundDrop;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lowers a bogey block's offset by its {@link BogeyGroundDrop}, so its shape follows the
 * lowered render. With no drop the vanilla offset is kept.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BogeyGroundOffsetMixin {

    @Shadow
    public abstract Block getBlock();

    @Inject(method = "getOffset", at = @At("HEAD"), cancellable = true)
    private void loconautics$groundedBogey(BlockGetter level, BlockPos pos, CallbackInfoReturnable<Vec3> cir) {
        // Checked before the block-entity lookup, so that lookup only happens for bogeys.
        if (!(getBlock() instanceof AbstractBogeyBlock)) return; // only bogey blocks
        float drop = BogeyGroundDrop.of(level.getBlockEntity(pos));
        // A drop of 0 or less falls through to the vanilla offset. A drop of 0.25 moves the shape
        // 0.25 down.
        if (drop > 0) cir.setReturnValue(new Vec3(0, -drop, 0));
    }
}
