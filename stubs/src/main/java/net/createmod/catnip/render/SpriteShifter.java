// Stand-in for Catnip: net.createmod.catnip.render.SpriteShifter, one shift entry per pair of sprites.
package net.createmod.catnip.render;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class SpriteShifter {
    private static final Map<List<ResourceLocation>, SpriteShiftEntry> ENTRIES = new ConcurrentHashMap<>();

    public static SpriteShiftEntry get(ResourceLocation originalLocation, ResourceLocation targetLocation) {
        return ENTRIES.computeIfAbsent(List.of(originalLocation, targetLocation), k -> {
            SpriteShiftEntry entry = new SpriteShiftEntry();
            entry.set(originalLocation, targetLocation);
            return entry;
        });
    }
}
