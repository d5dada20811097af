/*
 * Holds an integer water amount for each barrel (the methods name it in millibuckets) that callers
 * add to and draw from, marking the block entity changed whenever it moves, and saves it with the
 * block's data.
 */
package com.rallarel.loconautics.content.boiler.barrel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BoilerBarrelBlockEntity extends BlockEntity {

    /**
     * Only positive amounts are added, and takeWater never removes more than is stored.
     */
    private int storedWater;

    public BoilerBarrelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void storeWater(int millibuckets) {
        if (millibuckets <= 0) return;
        storedWater += millibuckets;
        setChanged();
    }

    public int takeWater(int millibuckets) {
        // The request is clamped to between 0 and the stored amount: with 300 stored, asking for
        // 500 takes 300 and asking for -5 takes 0.
        int taken = Math.min(storedWater, Math.max(0, millibuckets));
        if (taken > 0) {
            storedWater -= taken;
            setChanged();
        }
        return taken;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Zero is not written; on load a missing key reads back as 0 through getInt.
        if (storedWater > 0) tag.putInt("StoredWater", storedWater);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        storedWater = tag.getInt("StoredWater");
    }
}
