package com.rallarel.loconautics.mixin;

import com.rallarel.loconautics.trainphysics.portal.PortalCutLookup;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets ray clips pass through blocks that {@link PortalCutLookup} reports as hidden.
 */
@Mixin(value = BlockGetter.class, remap = false)
public interface BlockGetterCutClipMixin {

    /**
     * Runs for each block the ray visits. Cancelling at HEAD means a hidden block's shapes are
     * never tested.
     */
    @Inject(method = "clipWithInteractionOverride", at = @At("HEAD"), cancellable = true)
    private void loconautics$skipCutBlocks(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape,
                                           BlockState state, CallbackInfoReturnable<BlockHitResult> cir) {
        // Only Level instances are looked up; any other BlockGetter clips as usual.
        if ((Object) this instanceof Level level && PortalCutLookup.hidden(level, pos)) {
            cir.setReturnValue(null); // no hit on this block, so the ray goes on past it
        }
    }
}
