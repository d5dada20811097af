// Stand-in for Create: com.simibubi.create.content.trains.RailwaySavedData.
package com.simibubi.create.content.trains;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The railway saved with the overworld: here the trains, each by id, owner and name. Their graphs
 * and carriages are not kept, so nothing is read back.
 */
public class RailwaySavedData extends SavedData {
    public static final String NAME = "create_tracks";

    /** The railway data of the server, made on first use and written with the level. */
    public static RailwaySavedData load(MinecraftServer server) {
        return server.overworld().getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(RailwaySavedData::new, (tag, registries) -> new RailwaySavedData(), null), NAME);
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag trains = new ListTag();
        for (Train train : Create.RAILWAYS.trains.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", train.id);
            if (train.owner != null)
                tag.putUUID("Owner", train.owner);
            tag.putString("Name", Component.Serializer.toJson(train.name, registries));
            trains.add(tag);
        }
        nbt.put("Trains", trains);
        return nbt;
    }
}
