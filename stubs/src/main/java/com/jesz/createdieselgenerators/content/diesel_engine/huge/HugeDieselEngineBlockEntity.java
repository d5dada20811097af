// Stand-in for Create: Diesel Generators: com.jesz.createdieselgenerators.content.diesel_engine.huge.HugeDieselEngineBlockEntity, a big engine that drives a separate crankshaft.
package com.jesz.createdieselgenerators.content.diesel_engine.huge;

import com.jesz.createdieselgenerators.content.diesel_engine.IEngine;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Burns like the others; the crankshaft it drives is not part of this block. */
public class HugeDieselEngineBlockEntity extends SmartBlockEntity implements IEngine {
    private final IEngine.Fuel fuel = new IEngine.Fuel(4000, 8);

    public HugeDieselEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level != null && !this.level.isClientSide) {
            this.fuel.tick(this.level, this.worldPosition);
        }
    }

    @Override
    public IEngine.Fuel fuel() {
        return this.fuel;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        this.fuel.write(tag, registries);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.fuel.read(tag, registries);
    }
}
