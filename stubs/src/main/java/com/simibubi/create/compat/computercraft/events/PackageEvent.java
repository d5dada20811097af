// Stand-in for Create: com.simibubi.create.compat.computercraft.events.PackageEvent.
package com.simibubi.create.compat.computercraft.events;

import net.minecraft.world.item.ItemStack;

/** A package arrived at or left a block; status says which. */
public class PackageEvent implements ComputerEvent {
    public final ItemStack box;
    public final String status;

    public PackageEvent(ItemStack box, String status) {
        this.box = box;
        this.status = status;
    }
}
