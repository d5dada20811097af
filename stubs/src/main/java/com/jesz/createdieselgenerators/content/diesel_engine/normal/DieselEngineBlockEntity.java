// Stand-in for Create: Diesel Generators: com.jesz.createdieselgenerators.content.diesel_engine.normal.DieselEngineBlockEntity, an engine that turns its shaft while it burns.
package com.jesz.createdieselgenerators.content.diesel_engine.normal;

import com.jesz.createdieselgenerators.content.diesel_engine.IEngine;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DieselEngineBlockEntity extends GeneratingKineticBlockEntity implements IEngine {
    /** Shaft speed at full throttle, in RPM. */
    private static final float FULL_SPEED = 96;

    private final IEngine.Fuel fuel = new IEngine.Fuel(1000, 2);

    public DieselEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        if (this.level != null && !this.level.isClientSide && this.fuel.tick(this.level, this.worldPosition)) {
            this.reActivateSource = true;
        }
        super.tick();
    }

    @Override
    public float getGeneratedSpeed() {
        return this.fuel.fuelThrottle() * FULL_SPEED;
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
