/*
 * Lets an implementer be handed the item handler to use, which may be null.
 */
package com.rallarel.loconautics.compat.create.psi;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

public interface SablePsiItemHost {
    void loconautics$setItemCapability(@Nullable IItemHandlerModifiable handler);
}
