// Stand-in for Create: com.simibubi.create.content.trains.entity.CarriageContraptionEntity.
package com.simibubi.create.content.trains.entity;

import java.util.UUID;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The entity that carries a carriage's blocks in one dimension. */
public class CarriageContraptionEntity extends Entity {
    public UUID trainId;
    protected Contraption contraption;

    public CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("TrainId"))
            trainId = tag.getUUID("TrainId");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (trainId != null)
            tag.putUUID("TrainId", trainId);
    }

    public Contraption getContraption() {
        return contraption;
    }
}
