// Stand-in for Create: com.simibubi.create.content.logistics.box.PackageStyles.
package com.simibubi.create.content.logistics.box;

import net.minecraft.world.item.ItemStack;

/** The package box looks; without package items registered here the default box is empty. */
public class PackageStyles {
    public static ItemStack getDefaultBox() {
        // Always empty, unlike Create, which returns a package box stack.
        return ItemStack.EMPTY;
    }
}
