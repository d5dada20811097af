/*
 * Lets other code overwrite a Slot's y position after construction.
 */
package com.rallarel.loconautics.mixin.client.gui;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Makes the final Slot.y field writable.
 */
@Mixin(Slot.class)
public interface SlotYAccessor {

    @Mutable
    @Accessor("y")
    void loconautics$setY(int y);
}
