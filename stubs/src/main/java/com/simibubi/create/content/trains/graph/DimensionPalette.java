// Stand-in for Create: com.simibubi.create.content.trains.graph.DimensionPalette.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Numbers dimensions so saved edge points store an index instead of the full key. */
public class DimensionPalette {
    private final List<ResourceKey<Level>> palette = new ArrayList<>();

    public int encode(ResourceKey<Level> dimension) {
        int index = palette.indexOf(dimension);
        if (index == -1) {
            index = palette.size();
            palette.add(dimension);
        }
        return index;
    }

    public ResourceKey<Level> decode(int index) {
        return index >= 0 && index < palette.size() ? palette.get(index) : Level.OVERWORLD;
    }

    public void write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (ResourceKey<Level> key : palette)
            list.add(StringTag.valueOf(key.location().toString()));
        tag.put("DimensionPalette", list);
    }

    public static DimensionPalette read(CompoundTag tag) {
        DimensionPalette palette = new DimensionPalette();
        ListTag list = tag.getList("DimensionPalette", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++)
            palette.palette.add(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(list.getString(i))));
        return palette;
    }
}
