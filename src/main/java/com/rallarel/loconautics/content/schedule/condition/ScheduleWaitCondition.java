/*
 * Base of every wait condition: subclasses supply an id, a summary and tickCompletion, and may opt
 * into needsBody or needsStationUnloaded. Progress for one wait belongs in the context tag passed
 * to each tick, while settings stay in the inherited data tag. carriageIndex and stationLevel are
 * shared helpers for conditions that read consist storage or the station's block.
 */
package com.rallarel.loconautics.content.schedule.condition;

import com.rallarel.loconautics.content.schedule.ScheduleDataInput;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.storage.ConsistAccess;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.createmod.catnip.data.Pair;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Something a train waits for at a stop. The runtime ticks the condition each column is waiting on
 * with that column's context tag, which starts empty for every condition, is saved with the
 * schedule's progress and is dropped once the condition is met.
 */
public abstract class ScheduleWaitCondition extends ScheduleDataInput {

    /** Icon and one line of text for the condition. */
    public abstract Pair<ItemStack, Component> getSummary();

    /** One tick of waiting; true once the condition is met. */
    public abstract boolean tickCompletion(Level level, SableTrain train, CompoundTag context);

    /** The condition reads the cars themselves, so it waits while any car of the consist is unloaded. */
    public boolean needsBody() {
        return false;
    }

    /** The condition waits for the station's chunk to unload, so the stop must not hold it loaded. */
    public boolean needsStationUnloaded() {
        return false;
    }

    /**
     * The carriage whose storage the condition reads. Create's schedule item carries no carriage,
     * so conditions address the whole consist.
     */
    protected int carriageIndex() {
        // Every cargo, fluid and rider count in these conditions passes this value to
        // ConsistAccess.
        return ConsistAccess.WHOLE_CONSIST;
    }

    /**
     * The level the station's block stands in: the train's own when the station names no
     * dimension, null when the server has no such level.
     */
    @Nullable
    protected static ServerLevel stationLevel(SableTrain train, GlobalStation station) {
        if (station.getBlockEntityDimension() == null) return train.level();
        // getLevel gives null for a dimension the server lacks. Callers must handle that null:
        // StationPoweredCondition then keeps waiting, and StationUnloadedCondition is met.
        return train.level().getServer().getLevel(station.getBlockEntityDimension());
    }
}
