// Stand-in for NeoForge: net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once the registries are filled; each provider is kept by its capability. */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    /**
     * There is no registerEntity or registerItem here, unlike NeoForge, so entity and item
     * providers cannot be registered.
     */
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
            ICapabilityProvider<? super BE, C, T> provider) {
        capability.addProvider(type, provider);
    }

    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        for (Block block : blocks) {
            capability.addProvider(block, provider);
        }
    }
}
