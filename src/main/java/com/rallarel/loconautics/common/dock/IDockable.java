package com.rallarel.loconautics.common.dock;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/**
 * Contract for a dock host used by DockPolling.poll. canDock gates polling, and getDockPoint and
 * dockRadius define the seating sphere, 1.25 blocks unless overridden. A docked fluid handler is
 * required. Item handling, locking and item filtering default to none, unlocked and allow-all.
 */
public interface IDockable {
    Vec3 getDockPoint();

    Quaterniond getDockOrientation();

    default double dockRadius() {
        return 1.25;
    }

    default double dockSeatOffset() {
        return 0.625;
    }

    boolean canDock();

    default boolean isDockPresent() {
        return true;
    }

    void onDocked();

    void onUndocked();

    @Nullable
    IFluidHandler getDockedFluidHandler();

    @Nullable
    default IItemHandler getDockedItemHandler() {
        return null;
    }

    default boolean isDockLocked() {
        return false;
    }

    default boolean allowsItem(ItemStack stack) {
        return true;
    }
}
