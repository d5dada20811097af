/*
 * Reports whether the block of the station the train is stopped at lies outside the loaded area of
 * its level. Nothing is kept in the context. The condition asks for needsStationUnloaded, so the
 * stop does not itself keep that area loaded.
 */
package com.rallarel.loconautics.content.schedule.condition;

import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.createmod.catnip.data.Pair;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Waits until the chunk of the station the train stands at is no longer loaded. */
public class StationUnloadedCondition extends ScheduleWaitCondition {

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("unloaded");
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(ItemStack.EMPTY, Component.literal("Station unloaded"));
    }

    @Override
    public boolean needsStationUnloaded() {
        return true;
    }

    @Override
    public boolean tickCompletion(Level level, SableTrain train, CompoundTag context) {
        GlobalStation station = train.stoppedAt();
        // Not being stopped at a station, or a station with no block position, never counts as
        // unloaded.
        if (station == null || station.getBlockEntityPos() == null) return false;
        ServerLevel at = stationLevel(train, station);
        // A station whose whole level is gone counts as unloaded.
        return at == null || !at.isLoaded(station.getBlockEntityPos());
    }
}
