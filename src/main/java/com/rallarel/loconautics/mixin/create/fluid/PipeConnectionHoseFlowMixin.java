package com.rallarel.loconautics.mixin.create.fluid;

import com.rallarel.loconautics.content.hose.flow.HosePipeFlow;
import com.simibubi.create.content.fluids.PipeConnection;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a hose face drive a pipe connection's flow: {@code manageFlows} asks {@link HosePipeFlow}
 * first, keeps a matching flow, or replaces it with a new one through {@code tryStartingNewFlow}.
 * When no hose drives the side, Create's own flow management runs.
 */
@Mixin(value = PipeConnection.class, remap = false)
public abstract class PipeConnectionHoseFlowMixin {

    @Shadow public Direction side;

    @Shadow Optional<PipeConnection.Flow> flow;

    @Shadow
    private boolean tryStartingNewFlow(boolean inbound, FluidStack providedFluid) {
        // Mixin replaces this body with Create's method, so the throw is never reached.
        throw new AssertionError();
    }

    @Inject(method = "manageFlows", at = @At("HEAD"), cancellable = true)
    private void loconautics$hoseDriven(Level world, BlockPos pos, FluidStack internalFluid,
            Predicate<FluidStack> extractionPredicate, CallbackInfoReturnable<Boolean> cir) {
        // The hose decision is made per position and side; a null result leaves the connection to
        // Create.
        HosePipeFlow.Driven driven = HosePipeFlow.get(world, pos, side);
        if (driven == null) return; // not a hose face: Create's own flow management decides

        if (flow.isPresent()) {
            if (flow.get().inbound == driven.inbound()
                && FluidStack.isSameFluidSameComponents(flow.get().fluid, driven.fluid())) {
                cir.setReturnValue(false); // the existing flow already matches
                return;
            }
            // A flow differing in direction or in fluid is dropped first, so the replacement
            // starts from no flow.
            flow = Optional.empty();
        }
        // The result is whatever tryStartingNewFlow reports; Create's manageFlows never runs for a
        // hose-driven face.
        cir.setReturnValue(tryStartingNewFlow(driven.inbound(), driven.fluid()));
    }
}
