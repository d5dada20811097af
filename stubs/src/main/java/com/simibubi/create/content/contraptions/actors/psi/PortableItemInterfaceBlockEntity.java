// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableItemInterfaceBlockEntity.
package com.simibubi.create.content.contraptions.actors.psi;

import com.simibubi.create.AllBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

/** What a linked contraption's storage is reached through; holds nothing while unlinked. */
public class PortableItemInterfaceBlockEntity extends PortableStorageInterfaceBlockEntity {
    /**
     * A zero-slot handler that nothing here replaces, so the interface holds and passes no items;
     * Create's forwards to the linked contraption's inventory.
     */
    protected IItemHandlerModifiable capability = new ItemStackHandler(0);

    public PortableItemInterfaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The interface's handler, on every side, for the blocks around it. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, AllBlockEntityTypes.PORTABLE_STORAGE_INTERFACE.get(), (be, side) -> be.capability);
    }
}
