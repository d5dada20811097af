// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableFluidInterfaceBlockEntity.
package com.simibubi.create.content.contraptions.actors.psi;

import com.simibubi.create.AllBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/** What a linked contraption's storage is reached through; holds nothing while unlinked. */
public class PortableFluidInterfaceBlockEntity extends PortableStorageInterfaceBlockEntity {
    /**
     * A zero-capacity tank that nothing here replaces, so the interface holds and passes no fluid;
     * Create's forwards to the linked contraption's tanks.
     */
    protected IFluidHandler capability = new FluidTank(0);

    public PortableFluidInterfaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The interface's handler, on every side, for the blocks around it. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, AllBlockEntityTypes.PORTABLE_FLUID_INTERFACE.get(), (be, side) -> be.capability);
    }
}
