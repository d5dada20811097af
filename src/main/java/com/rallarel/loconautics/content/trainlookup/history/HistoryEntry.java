/*
 * Records one audited train action as an immutable record and converts it to and from an NBT
 * compound. save writes each field under a fixed key and leaves out the three nullable strings
 * when they are absent. load reverses this and returns null when the event name, either UUID or
 * the dimension id cannot be read, so the caller can skip that entry. The position is stored as
 * three separate doubles and the dimension as its resource location string.
 */
package com.rallarel.loconautics.content.trainlookup.history;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * ❖ One audited action against a train ❖
 *
 * <p>Plain data, SavedData-serialized inside {@link TrainHistory}; positions are
 * stored as raw xyz plus a dimension id.
 */
public record HistoryEntry(long timestamp, HistoryEvent event, UUID trainUUID,
                            @Nullable String trainName, UUID actorUUID, String actorName,
                            ResourceKey<Level> dimension, Vec3 position,
                            int carriageIndex, @Nullable String carriageLabel,
                            @Nullable String notes) {

    /** Sentinel for actions that do not target a specific carriage. */
    public static final int NO_CARRIAGE = -1;

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", this.timestamp);
        // Stored by constant name; load matches names case-insensitively, so renaming a constant
        // makes older entries load as null.
        tag.putString("Event", this.event.name());
        tag.putUUID("Train", this.trainUUID);
        tag.putUUID("Actor", this.actorUUID);
        tag.putString("ActorName", this.actorName);
        tag.putString("Dimension", this.dimension.location().toString());
        tag.putDouble("X", this.position.x);
        tag.putDouble("Y", this.position.y);
        tag.putDouble("Z", this.position.z);
        tag.putInt("Carriage", this.carriageIndex);
        // Absent strings get no key at all rather than an empty value; load checks contains so it
        // can restore null.
        if (this.trainName != null) tag.putString("TrainName", this.trainName);
        if (this.carriageLabel != null) tag.putString("CarriageLabel", this.carriageLabel);
        if (this.notes != null) tag.putString("Notes", this.notes);
        return tag;
    }

    /** `null` when the tag is unreadable (e.g. an event enum we no longer know). */
    @Nullable
    public static HistoryEntry load(CompoundTag tag) {
        HistoryEvent event = HistoryEvent.byName(tag.getString("Event"));
        // Only the event, Train and Actor are checked. A missing Time, ActorName, coordinate or
        // Carriage falls back to the tag's zero or empty default, so Carriage reads as 0 rather
        // than NO_CARRIAGE.
        if (event == null || !tag.hasUUID("Train") || !tag.hasUUID("Actor")) return null;
        // A malformed dimension string parses to null and drops the entry.
        ResourceLocation dimId = ResourceLocation.tryParse(tag.getString("Dimension"));
        if (dimId == null) return null;
        return new HistoryEntry(
            tag.getLong("Time"), event, tag.getUUID("Train"),
            tag.contains("TrainName") ? tag.getString("TrainName") : null,
            tag.getUUID("Actor"), tag.getString("ActorName"),
            ResourceKey.create(Registries.DIMENSION, dimId),
            new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
            tag.getInt("Carriage"),
            tag.contains("CarriageLabel") ? tag.getString("CarriageLabel") : null,
            tag.contains("Notes") ? tag.getString("Notes") : null);
    }
}
