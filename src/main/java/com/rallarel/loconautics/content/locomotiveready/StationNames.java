package com.rallarel.loconautics.content.locomotiveready;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Builds a random station name ({@code "Acacia Log Depot"}, ...).
 *
 * <p>Names are assembled from a random registry entry's human-readable name
 * plus a random suffix, rather than the raw {@code namespace:id} resource
 * location. Entries whose id matches {@link #BANNED}, whose name is blank or
 * too long, or whose name still looks like an untranslated key are skipped.
 */
public final class StationNames {

    private static final String[] SUFFIXES = {
            "Station", "Depot", "Stop", "Halt", "Terminal",
            "Yard", "Platform", "Siding", "Junction", "Interchange"};

    /**
     * Matched against the registry entry's id path, not its translated
     * display name, to filter out non-physical and debug-only entries.
     */
    private static final String[] BANNED = {
            "air", "command_block", "barrier", "structure", "jigsaw", "light",
            "debug", "spawn_egg", "test", "portal", "end_gateway", "unknown", "bedrock"};

    private static final int MAX_NAME_LENGTH = 22;

    private StationNames() {}

    /** A fresh random name, or {@code "Track "} plus the suffix if nothing usable is found. */
    public static String random(RandomSource random) {
        // Chosen once before the retries, so the "Track" fallback uses the same suffix.
        String suffix = SUFFIXES[random.nextInt(SUFFIXES.length)];
        // Up to 32 random draws. Each one that is empty or rejected by usable() counts as a failed
        // attempt.
        for (int attempt = 0; attempt < 32; attempt++) {
            String base = random.nextBoolean() ? blockName(random) : itemName(random);
            if (base != null) {
                return base + " " + suffix;
            }
        }
        return "Track " + suffix;
    }

    private static String blockName(RandomSource random) {
        // An empty registry gives an empty Optional, which becomes null here.
        return BuiltInRegistries.BLOCK.getRandom(random)
                .map(holder -> usable(holder.key().location(), holder.value().getName().getString()))
                .orElse(null);
    }

    private static String itemName(RandomSource random) {
        return BuiltInRegistries.ITEM.getRandom(random)
                .map(holder -> usable(holder.key().location(), holder.value().getDescription().getString()))
                .orElse(null);
    }

    /** The display name if it looks usable against the raw registry id, else null. */
    private static String usable(ResourceLocation id, String name) {
        // Display names still starting with "block." or "item." are treated as untranslated keys.
        // Names over 22 characters are rejected as too long for a station name.
        if (name.isBlank() || name.length() > MAX_NAME_LENGTH || name.startsWith("block.") || name.startsWith("item.")) {
            return null;
        }
        for (String banned : BANNED) {
            // Substring match on the id path: "light" also rejects ids such as "light_gray_wool"
            // and "lightning_rod".
            if (id.getPath().contains(banned)) {
                return null;
            }
        }
        return name;
    }
}
