/*
 * Reports whether any Curios slot of the player holds conductor's goggles.
 */
package com.rallarel.loconautics.content.conductorshat;

import net.minecraft.world.entity.player.Player;

import top.theillusivec4.curios.api.CuriosCapability;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Checks the player's Curios slots for conductor's goggles.
 */
public final class CuriosConductorsGoggles {
    private CuriosConductorsGoggles() {
    }

    public static boolean isWorn(Player player) {
        ICuriosItemHandler handler = player.getCapability(CuriosCapability.INVENTORY);
        // A player without the Curios inventory capability counts as not wearing them.
        if (handler == null)
            return false;
        // Scans every slot of every slot type and returns on the first match.
        for (ICurioStacksHandler stacks : handler.getCurios().values())
            for (int slot = 0; slot < stacks.getSlots(); slot++)
                if (stacks.getStacks().getStackInSlot(slot).getItem() instanceof ConductorsGogglesItem)
                    return true;
        return false;
    }
}
