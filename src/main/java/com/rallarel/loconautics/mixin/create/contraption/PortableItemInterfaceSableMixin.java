package com.rallarel.loconautics.mixin.create.contraption;

import com.rallarel.loconautics.compat.create.psi.SablePsiItemHost;
import com.simibubi.create.content.contraptions.actors.psi.PortableItemInterfaceBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Only the capability is re-pointed: the given handler while linked, an empty handler
 * otherwise. Capabilities are invalidated so readers pick up the change.
 */
@Mixin(value = PortableItemInterfaceBlockEntity.class, remap = false)
public abstract class PortableItemInterfaceSableMixin implements SablePsiItemHost {

    @Shadow protected IItemHandlerModifiable capability;

    @Override
    public void loconautics$setItemCapability(@Nullable IItemHandlerModifiable handler) {
        // While unlinked, a handler with zero slots stands in, so inserts and extracts find
        // nothing. Invalidating afterwards makes cached lookups refetch.
        this.capability = handler == null ? new ItemStackHandler(0) : handler;
        ((BlockEntity) (Object) this).invalidateCapabilities();
    }
}
