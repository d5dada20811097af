// Stand-in for Create: com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint.
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.content.trains.graph.DimensionPalette;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** An edge point owned by one block entity (a station). */
public abstract class SingleBlockEntityEdgePoint extends TrackEdgePoint {
    /**
     * Create's class also reacts to its block entity being added or removed; this stub only keeps
     * the block entity's position and dimension and saves them.
     */
    public ResourceKey<Level> blockEntityDimension;
    public BlockPos blockEntityPos;

    public BlockPos getBlockEntityPos() {
        return blockEntityPos;
    }

    public ResourceKey<Level> getBlockEntityDimension() {
        return blockEntityDimension;
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, DimensionPalette dimensions) {
        super.write(nbt, registries, dimensions);
        if (blockEntityPos != null)
            nbt.put("BlockEntityPos", NbtUtils.writeBlockPos(blockEntityPos));
        if (blockEntityDimension != null)
            nbt.putInt("BlockEntityDimension", dimensions.encode(blockEntityDimension));
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean migration, DimensionPalette dimensions) {
        super.read(nbt, registries, migration, dimensions);
        blockEntityPos = NbtUtils.readBlockPos(nbt, "BlockEntityPos").orElse(null);
        if (nbt.contains("BlockEntityDimension"))
            blockEntityDimension = dimensions.decode(nbt.getInt("BlockEntityDimension"));
    }
}
