/*
 * Links the mod to ComputerCraft: onRegisterCapabilities gives four block entity types a
 * peripheral through each one's of() factory, and install registers the global Lua API. The two
 * entry points are independent and are called separately.
 */
package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** All CC registration lives here. */
public final class LoconauticsCCPlugin {
    private LoconauticsCCPlugin() {
    }

    /**
     * The side argument is ignored, so every face exposes the same peripheral.
     */
    public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        // Going through of() means repeated capability lookups on one block entity hand back its
        // cached peripheral rather than building a new one each time.
        event.registerBlockEntity(PeripheralCapability.get(),
                LoconauticsRegistries.BEARING_AXLE_BE.get(),
                (be, side) -> LoconauticsTrainPeripheral.of(be));
        event.registerBlockEntity(PeripheralCapability.get(),
                LoconauticsRegistries.TRANSMISSION_BE.get(),
                (be, side) -> TransmissionPeripheral.of(be));
        event.registerBlockEntity(PeripheralCapability.get(),
                BoilerBlocks.FIREBOX_BE.get(),
                (be, side) -> FireboxPeripheral.of(be));
        event.registerBlockEntity(PeripheralCapability.get(),
                LoconauticsRegistries.TURNTABLE_BEARING_BE.get(),
                (be, side) -> TurntableBearingPeripheral.of(be));
    }

    public static void install() {
        // The constructor reference is the factory ComputerCraft calls to build the API for a
        // computer.
        ComputerCraftAPI.registerAPIFactory(LoconauticsLuaApi::new);
    }
}
