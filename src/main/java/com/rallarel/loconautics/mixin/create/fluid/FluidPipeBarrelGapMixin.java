package com.rallarel.loconautics.mixin.create.fluid;

import com.rallarel.loconautics.content.boiler.barrel.BarrelPipeConnector;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a pipe connect across a one-block air gap to a barrel: {@code FluidPipeBlock.canConnectTo}
 * only looks at the neighbour itself, so the connection is granted when that neighbour is air and the
 * block beyond it is a barrel body lying across the pipe's direction.
 */
@Mixin(value = FluidPipeBlock.class, remap = false)
public class FluidPipeBarrelGapMixin {

    @Inject(method = "canConnectTo", at = @At("HEAD"), cancellable = true)
    private static void loconautics$connectAcrossBarrelGap(BlockAndTintGetter world, BlockPos neighbourPos,
            BlockState neighbour, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        // Only an air neighbour is examined; any other neighbour keeps Create's answer.
        if (!neighbour.isAir()) return;
        // This is the block two steps from the pipe: a pipe at y 64 facing up checks air at y 65
        // and the barrel at y 66.
        BlockState behind = world.getBlockState(neighbourPos.relative(direction));
        Direction.Axis length = BarrelPipeConnector.bodyAxis(behind);
        // A null axis means no barrel body. A barrel lying along the pipe's direction gets no gap
        // connection. The answer is only ever forced to true, never to false.
        if (length != null && length != direction.getAxis()) cir.setReturnValue(true);
    }
}
