// Stand-in for Create: com.simibubi.create.content.trains.entity.CarriageContraptionEntity.
package com.simibubi.create.content.trains.entity;

import java.util.UUID;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The entity that carries a carriage's blocks in one dimension. */
public class CarriageContraptionEntity extends AbstractContraptionEntity {
    public UUID trainId;
    /** Its heading along the track (radians in the x-z plane), now and when the contraption was put in. */
    private double yaw;
    private double assemblyYaw;
    /** From the entity to the contraption's anchor block corner, as the contraption was put in. */
    private Vec3 anchorOffset = Vec3.ZERO;

    public CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Empty and without the superclass call; Create's entity registers synced carriage fields on
     * top of the contraption entity's.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Only the train id is read here, while Create's entity also restores its contraption on
        // load.
        if (tag.hasUUID("TrainId"))
            trainId = tag.getUUID("TrainId");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (trainId != null)
            tag.putUUID("TrainId", trainId);
    }

    /** Heads from the trailing wheel point toward the leading one. */
    public void setOrientation(Vec3 leading, Vec3 trailing) {
        if (leading != null && trailing != null && leading.distanceToSqr(trailing) > 1e-6)
            yaw = Math.atan2(leading.z - trailing.z, leading.x - trailing.x);
    }

    /** The contraption, put in where its blocks were assembled. */
    @Override
    public void setContraption(Contraption contraption) {
        super.setContraption(contraption);
        assemblyYaw = yaw;
        anchorOffset = Vec3.atLowerCornerOf(contraption.anchor).subtract(position());
    }

    @Override
    public Vec3 toGlobalVector(Vec3 localVec) {
        Vec3 v = localVec.add(anchorOffset);
        double turn = yaw - assemblyYaw, cos = Math.cos(turn), sin = Math.sin(turn);
        return position().add(v.x * cos - v.z * sin, v.y, v.x * sin + v.z * cos);
    }
}
