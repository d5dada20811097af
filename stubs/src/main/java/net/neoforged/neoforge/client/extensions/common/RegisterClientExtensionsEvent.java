// Stand-in for NeoForge: net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

/** Client-side, on the mod bus: attaches client extensions to blocks, items and fluid types. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) {
        ClientExtensionsManager.register(ClientExtensionsManager.BLOCKS, extensions, blocks);
    }

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        ClientExtensionsManager.register(ClientExtensionsManager.ITEMS, extensions, items);
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... fluidTypes) {
        ClientExtensionsManager.register(ClientExtensionsManager.FLUID_TYPES, extensions, fluidTypes);
    }
}
