// Stand-in for Create: com.simibubi.create.content.kinetics.simpleRelays.ICogWheel.
package com.simibubi.create.content.kinetics.simpleRelays;

import com.simibubi.create.content.kinetics.base.IRotate;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/** A rotating block with cog teeth, small or large. */
public interface ICogWheel extends IRotate {
    default boolean isLargeCog() {
        return false;
    }

    default boolean isDedicatedCogWheel() {
        return false;
    }

    static boolean isDedicatedCogItem(ItemStack test) {
        return test.getItem() instanceof BlockItem item && item.getBlock() instanceof ICogWheel cog
            && cog.isDedicatedCogWheel();
    }

    static boolean isLargeCogItem(ItemStack test) {
        return test.getItem() instanceof BlockItem item && item.getBlock() instanceof ICogWheel cog && cog.isLargeCog();
    }
}
