// Stand-in for Create: com.simibubi.create.content.contraptions.actors.seat.SeatEntity.
package com.simibubi.create.content.contraptions.actors.seat;

import com.simibubi.create.AllEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The invisible entity a seated mob rides. */
public class SeatEntity extends Entity {
    /**
     * No tick override, so this seat stays; Create's removes itself when unridden or its block
     * goes.
     */
    public SeatEntity(EntityType<?> type, Level world) {
        super(type, world);
    }

    public SeatEntity(Level world, BlockPos pos) {
        this(AllEntityTypes.SEAT.get(), world);
        setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
