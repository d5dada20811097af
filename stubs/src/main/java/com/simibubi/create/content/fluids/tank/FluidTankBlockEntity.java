// Stand-in for Create: com.simibubi.create.content.fluids.tank.FluidTankBlockEntity.
package com.simibubi.create.content.fluids.tank;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.fluid.SmartFluidTank;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid tank block; several form one tank whose fluid the controller holds. */
public class FluidTankBlockEntity extends SmartBlockEntity {
    protected SmartFluidTank tankInventory;
    protected BlockPos controller;
    protected int width = 1;
    protected int height = 1;

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        tankInventory = new SmartFluidTank(getCapacityMultiplier(), f -> setChanged());
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** Millibuckets per tank block. */
    public static int getCapacityMultiplier() {
        // Fixed here; in Create this comes from the server config's tank capacity in buckets (8 by
        // default), times 1000.
        return 8000;
    }

    /** The tallest tank, in blocks. */
    public static int getMaxHeight() {
        // Fixed here; in Create the server config sets it, with 32 as the default.
        return 32;
    }

    public boolean isController() {
        return controller == null || controller.equals(getBlockPos());
    }

    public FluidTankBlockEntity getControllerBE() {
        if (isController())
            return this;
        return level != null && level.getBlockEntity(controller) instanceof FluidTankBlockEntity tank ? tank : null;
    }

    public SmartFluidTank getTankInventory() {
        return tankInventory;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (!isController())
            tag.put("Controller", NbtUtils.writeBlockPos(controller));
        tag.putInt("Size", width);
        tag.putInt("Height", height);
        tag.put("TankContent", tankInventory.writeToNBT(registries, new CompoundTag()));
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        controller = NbtUtils.readBlockPos(tag, "Controller").orElse(null);
        width = Math.max(1, tag.getInt("Size"));
        height = Math.max(1, tag.getInt("Height"));
        tankInventory.setCapacity(width * width * height * getCapacityMultiplier());
        tankInventory.readFromNBT(registries, tag.getCompound("TankContent"));
        super.read(tag, registries, clientPacket);
    }
}
