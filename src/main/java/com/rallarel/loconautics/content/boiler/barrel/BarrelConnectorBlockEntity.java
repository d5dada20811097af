/*
 * Keeps a 1000 mB water buffer between a pipe and a boiler. Pipes see only the FillOnly view,
 * which fills the tank and refuses every drain, while the boiler calls drainBuffer to take water
 * straight from the tank. Both views share one FluidTank, so whatever a pipe fills is exactly what
 * drainBuffer can take. Every change marks the block entity dirty, and the tank is saved and
 * loaded under the "Buffer" key, so buffered water survives a reload.
 */
package com.rallarel.loconautics.content.boiler.barrel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * The connector between a pipe and a boiler barrel holds the water the pipe pushes in until the
 * boiler's firebox draws it ({@link #drainBuffer}). Only water is taken, and nothing can be
 * pulled back out through the pipe.
 */
public class BarrelConnectorBlockEntity extends BlockEntity {

    /** Water the connector holds between two draws of its boiler, in mB. */
    public static final int BUFFER_CAPACITY = 1000;

    /**
     * The validator admits only water, so a fill with any other fluid is refused, both here and
     * through the FillOnly view that forwards to this tank.
     */
    private final FluidTank buffer = new FluidTank(BUFFER_CAPACITY, stack -> stack.getFluid() == Fluids.WATER) {
        @Override
        protected void onContentsChanged() {
            // Marks the block entity changed on every fill or drain, so the new amount is saved
            // with the chunk.
            setChanged();
        }
    };

    /** The face the pipe sees: fill only. */
    private final IFluidHandler inlet = new FillOnly(buffer);

    public BarrelConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The fluid capability on every face: water goes in, nothing comes out. */
    public IFluidHandler getFluidHandler() {
        return inlet;
    }

    /** Takes up to {@code max} mB of buffered water for the boiler and returns how much it took. */
    public int drainBuffer(int max) {
        // A zero or negative request returns 0 without touching the tank.
        if (max <= 0)
            return 0;
        // The tank gives back at most what it holds: with 600 mB buffered, drainBuffer(1000)
        // returns 600 and leaves the buffer empty.
        return buffer.drain(max, IFluidHandler.FluidAction.EXECUTE).getAmount();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Buffer", buffer.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        buffer.readFromNBT(registries, tag.getCompound("Buffer"));
    }

    /** The buffer as the pipe sees it: it can be filled and read, never drained. */
    private record FillOnly(FluidTank tank) implements IFluidHandler {
        @Override
        public int getTanks() {
            return tank.getTanks();
        }

        @Override
        public net.neoforged.neoforge.fluids.FluidStack getFluidInTank(int index) {
            return tank.getFluidInTank(index);
        }

        @Override
        public int getTankCapacity(int index) {
            return tank.getTankCapacity(index);
        }

        @Override
        public boolean isFluidValid(int index, net.neoforged.neoforge.fluids.FluidStack stack) {
            return tank.isFluidValid(index, stack);
        }

        @Override
        public int fill(net.neoforged.neoforge.fluids.FluidStack resource, FluidAction action) {
            // Fills go straight to the tank, so its water check and its capacity both apply: with
            // 800 mB held, an offer of 500 mB of water accepts 200.
            return tank.fill(resource, action);
        }

        @Override
        public net.neoforged.neoforge.fluids.FluidStack drain(net.neoforged.neoforge.fluids.FluidStack resource, FluidAction action) {
            // Both drain overloads return an empty stack for SIMULATE and EXECUTE alike, so a pipe
            // probing for fluid finds nothing to pull.
            return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        }

        @Override
        public net.neoforged.neoforge.fluids.FluidStack drain(int maxDrain, FluidAction action) {
            return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        }
    }
}
