package com.rallarel.loconautics.content.boiler;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.config.LoconauticsConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Data-driven per-block boiler contribution overrides, loaded from the {@code boiler_blocks} data
 * directory.
 *
 * <p>An entry may set a block's firebox heat, boiler capacity and water capacity. Unlisted blocks and
 * unset values fall back to the defaults.
 *
 * <p>Files come in two shapes:
 * <pre>{@code
 * { "block": "minecraft:stone", "firebox_heat": 0.5 }
 * { "entries": [ { "block": "minecraft:magma_block", "water_capacity": 16000 }, ... ] }
 * }</pre>
 */
public final class BoilerContributions extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new Gson();

    public static final String DIRECTORY = "boiler_blocks";

    /**
     * Each map is replaced whole and never mutated, so readers see either the old or the new map.
     */
    private static volatile Map<Block, Float> fireboxHeat = Map.of();
    private static volatile Map<Block, Float> boilerCapacity = Map.of();
    private static volatile Map<Block, Integer> waterCapacity = Map.of();

    public BoilerContributions() {
        super(GSON, DIRECTORY);
    }

    /** The firebox heat for this block, else the default. */
    public static float fireboxHeatOf(BlockState state) {
        // Unlisted blocks default to a heat of 1.0.
        return fireboxHeat.getOrDefault(state.getBlock(), 1.0F);
    }

    /** The boiler capacity for this block, else the default. */
    public static float boilerCapacityOf(BlockState state) {
        return boilerCapacity.getOrDefault(state.getBlock(), 1.0F);
    }

    /** One block's overrides, each null where not set. */
    public record Stats(Float fireboxHeat, Float boilerCapacity, Integer waterCapacity) {
        public boolean isEmpty() {
            return fireboxHeat == null && boilerCapacity == null && waterCapacity == null;
        }
    }

    /** One block's overrides, null where none is set. */
    public static Stats statsOf(Block block) {
        // A null component means that value has no override.
        return new Stats(fireboxHeat.get(block), boilerCapacity.get(block), waterCapacity.get(block));
    }

    /** Every block with any override, keyed by its registry id. */
    public static Map<ResourceLocation, Stats> snapshot() {
        Map<ResourceLocation, Stats> out = new LinkedHashMap<>();
        // The whole block registry is scanned, and results follow registry order.
        for (Block block : BuiltInRegistries.BLOCK) {
            Stats stats = statsOf(block);
            if (!stats.isEmpty()) out.put(BuiltInRegistries.BLOCK.getKey(block), stats);
        }
        return out;
    }

    /** Replaces all overrides with the synced ones; ids of unknown blocks are skipped. */
    public static void replaceFromSync(Map<ResourceLocation, Stats> synced) {
        Map<Block, Float> heat = new LinkedHashMap<>();
        Map<Block, Float> capacity = new LinkedHashMap<>();
        Map<Block, Integer> water = new LinkedHashMap<>();
        // Ids of unregistered blocks are dropped silently.
        synced.forEach((id, stats) -> BuiltInRegistries.BLOCK.getOptional(id).ifPresent(block -> {
            if (stats.fireboxHeat() != null) heat.put(block, stats.fireboxHeat());
            if (stats.boilerCapacity() != null) capacity.put(block, stats.boilerCapacity());
            if (stats.waterCapacity() != null) water.put(block, stats.waterCapacity());
        }));
        // The three fields are assigned one at a time, so a reader in between can see new heat
        // with old capacities.
        fireboxHeat = Map.copyOf(heat);
        boilerCapacity = Map.copyOf(capacity);
        waterCapacity = Map.copyOf(water);
    }

    /** The water this body block holds, else the configured default. */
    public static int waterCapacityOf(BlockState state) {
        // The config default is read on every call rather than cached.
        return waterCapacity.getOrDefault(state.getBlock(), LoconauticsConfig.BODY_WATER_CAPACITY.get());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                         ProfilerFiller profiler) {
        Map<Block, Float> heat = new LinkedHashMap<>();
        Map<Block, Float> capacity = new LinkedHashMap<>();
        Map<Block, Integer> water = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : files.entrySet()) {
            // A bad file is logged and skipped while other files still load. Entries of that file
            // parsed before the failure stay in the maps.
            try {
                JsonObject root = GSON.fromJson(entry.getValue(), JsonObject.class);
                if (root.has("entries")) {
                    for (JsonElement e : root.getAsJsonArray("entries")) {
                        // A later entry for the same block overwrites each value it sets, whether
                        // it comes from the same file or another.
                        parse(e.getAsJsonObject(), heat, capacity, water);
                    }
                } else {
                    parse(root, heat, capacity, water);
                }
            } catch (Exception ex) {
                LoconauticsConstants.LOGGER.error("[Boiler] bad contribution file {}", entry.getKey(), ex);
            }
        }
        // Every reload replaces all overrides, so a block no longer listed loses its override.
        fireboxHeat = Map.copyOf(heat);
        boilerCapacity = Map.copyOf(capacity);
        waterCapacity = Map.copyOf(water);
        LoconauticsConstants.LOGGER.info("[Boiler] loaded {} firebox, {} body and {} water contribution overrides",
                heat.size(), capacity.size(), water.size());
    }

    private static void parse(JsonObject o, Map<Block, Float> heat, Map<Block, Float> capacity,
                              Map<Block, Integer> water) {
        // A missing "block" key throws, and the whole file is reported as bad.
        ResourceLocation id = ResourceLocation.parse(o.get("block").getAsString());
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        // An unknown block is skipped with only a debug log, and the remaining entries still load.
        if (block == null) {
            LoconauticsConstants.LOGGER.debug("[Boiler] contribution for absent block {}", id);
            return;
        }
        if (o.has("firebox_heat")) heat.put(block, o.get("firebox_heat").getAsFloat());
        if (o.has("boiler_capacity")) capacity.put(block, o.get("boiler_capacity").getAsFloat());
        if (o.has("water_capacity")) water.put(block, o.get("water_capacity").getAsInt());
    }
}
