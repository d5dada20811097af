/*
 * Keeps two per-train maps of NBT compounds, progress and the attached schedule, as world saved
 * data. Callers fetch the one instance through get and then read and write entries keyed by train
 * UUID. Each mutation marks the data dirty so the game writes it out. Entries are deep-copied on
 * the way in and out, so callers never hold the stored tags.
 */
package com.rallarel.loconautics.content.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * 스케줄 진행도의 장기 저장소(월드 SavedData). 유지하는 상태는 둘:
 * 1) 진행도
 * 2) 걸려있는 스케줄(전체 CompoundTag)
 * 둘 다 기차 UUID 를 키로 쓴다. 기차가 새 UUID 를 받으면 {@link #move} 로
 * 같은 여정의 것으로 잇는다.
 */
public final class ScheduleProgressStore extends SavedData {

    private static final String DATA_NAME = "loconautics_schedules";

    private final Map<UUID, CompoundTag> progress = new HashMap<>();
    private final Map<UUID, CompoundTag> schedules = new HashMap<>();

    public static ScheduleProgressStore get(MinecraftServer server) {
        // Always the overworld's storage, so every dimension shares this one store.
        DimensionDataStorage storage = server.overworld().getDataStorage();
        // The factory builds an empty store when nothing is saved under DATA_NAME, and otherwise
        // builds it through load.
        return storage.computeIfAbsent(new SavedData.Factory<>(ScheduleProgressStore::new,
                ScheduleProgressStore::load, null), DATA_NAME);
    }

    public void putProgress(UUID trainId, CompoundTag state) {
        progress.put(trainId, state.copy());
        setDirty();
    }

    public CompoundTag getProgress(UUID trainId) {
        CompoundTag t = progress.get(trainId);
        return t == null ? null : t.copy();
    }

    /** 스케줄을 기차에 건다. 진행도는 건드리지 않는다. */
    public void putSchedule(UUID trainId, CompoundTag schedule) {
        schedules.put(trainId, schedule.copy());
        setDirty();
    }

    /** 기차에 걸린 스케줄의 사본. 없으면 null. */
    public CompoundTag getSchedule(UUID trainId) {
        CompoundTag t = schedules.get(trainId);
        return t == null ? null : t.copy();
    }

    public boolean hasSchedule(UUID trainId) {
        return schedules.containsKey(trainId);
    }

    /** 기차가 새 UUID 로 재소환된 경우 진행도와 스케줄을 잇는다. */
    public void move(UUID from, UUID to) {
        // When from has no entry in a map, any entry already under to stays. When it has one, it
        // replaces to's entry.
        CompoundTag p = progress.remove(from);
        CompoundTag s = schedules.remove(from);
        if (p != null) progress.put(to, p);
        if (s != null) schedules.put(to, s);
        // Marks dirty even if neither map held from.
        setDirty();
    }

    public void remove(UUID trainId) {
        boolean changed = progress.remove(trainId) != null;
        // The |= still evaluates the schedules removal, so both maps are cleared whatever progress
        // held.
        changed |= schedules.remove(trainId) != null;
        if (changed) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag list = new CompoundTag();
        for (var e : progress.entrySet()) {
            // Keys are UUID strings, for example the toString form of a random UUID, which load
            // parses back.
            list.put(e.getKey().toString(), e.getValue().copy());
        }
        tag.put("Progress", list);
        CompoundTag sch = new CompoundTag();
        for (var e : schedules.entrySet()) {
            sch.put(e.getKey().toString(), e.getValue().copy());
        }
        tag.put("Schedules", sch);
        return tag;
    }

    private static ScheduleProgressStore load(CompoundTag tag, HolderLookup.Provider registries) {
        ScheduleProgressStore s = new ScheduleProgressStore();
        CompoundTag list = tag.getCompound("Progress");
        for (String key : list.getAllKeys()) {
            // UUID.fromString throws on a key that isn't a UUID string, so one bad key fails the
            // whole load.
            s.progress.put(UUID.fromString(key), list.getCompound(key));
        }
        CompoundTag sch = tag.getCompound("Schedules");
        for (String key : sch.getAllKeys()) {
            s.schedules.put(UUID.fromString(key), sch.getCompound(key));
        }
        return s;
    }
}
