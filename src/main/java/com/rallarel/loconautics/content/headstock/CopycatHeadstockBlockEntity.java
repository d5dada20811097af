/*
 * Block entity for the copycat headstock. It holds the copied material in a CopycatMaterialStore,
 * adds that store's data to every full save, schematic-safe save and load, and builds model data
 * from it for rendering.
 */
package com.rallarel.loconautics.content.headstock;

import com.rallarel.loconautics.common.copycat.CopycatBlockLogic;
import com.rallarel.loconautics.common.copycat.CopycatMaterialHolder;
import com.rallarel.loconautics.common.copycat.CopycatMaterialStore;
import com.simibubi.create.api.schematic.nbt.PartialSafeNBT;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class CopycatHeadstockBlockEntity extends SmartBlockEntity implements PartialSafeNBT, CopycatMaterialHolder {

    /**
     * Created with this entity as its owner; copycat() always returns this same instance.
     */
    private final CopycatMaterialStore copycat = new CopycatMaterialStore(this);

    public CopycatHeadstockBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public CopycatMaterialStore copycat() {
        return copycat;
    }

    public ModelData getModelData() {
        return CopycatBlockLogic.modelData(copycat);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The material is written into the same tag after the base data, and read restores it in
        // the same order.
        copycat.write(tag, registries);
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        // Schematic-safe saves write the material through the store's own writeSafe.
        copycat.writeSafe(tag, registries);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // The clientPacket flag is passed to the store unchanged, so it sees whether this is a
        // sync packet or a full load.
        copycat.read(tag, registries, clientPacket);
    }
}
