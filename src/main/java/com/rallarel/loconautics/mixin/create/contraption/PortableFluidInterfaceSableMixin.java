/*
 * Lets outside link code swap the fluid handler that a portable fluid interface exposes, and
 * forces capability lookups to see the new handler.
 */
package com.rallarel.loconautics.mixin.create.contraption;

import com.rallarel.loconautics.compat.create.psi.SablePsiFluidHost;
import com.simibubi.create.content.contraptions.actors.psi.PortableFluidInterfaceBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Fluid counterpart of PortableItemInterfaceSableMixin.
 */
@Mixin(value = PortableFluidInterfaceBlockEntity.class, remap = false)
public abstract class PortableFluidInterfaceSableMixin implements SablePsiFluidHost {

    /**
     * Create's own field, which the interface exposes as its fluid capability.
     */
    @Shadow protected IFluidHandler capability;

    @Override
    public void loconautics$setFluidCapability(@Nullable IFluidHandler handler) {
        // A null handler becomes a zero-capacity FluidTank, so the field is never null and, while
        // unlinked, exposes a tank that holds nothing.
        this.capability = handler == null ? new FluidTank(0) : handler;
        ((BlockEntity) (Object) this).invalidateCapabilities();
    }
}
