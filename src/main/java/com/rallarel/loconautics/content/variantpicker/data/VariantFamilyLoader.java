/*
 * Reload listener that, on each datapack reload, turns every JSON file under the variant_families
 * directory into a LoadedVariantFamily and publishes the results as a static snapshot. It then
 * rebuilds BlockVariantRegistry from that same snapshot. A file that fails to parse is logged and
 * skipped, so one bad file does not stop the others from loading. Other code reads the current
 * snapshot through loaded().
 */
package com.rallarel.loconautics.content.variantpicker.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.variantpicker.BlockVariantRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Loads {@code data/<namespace>/variant_families/*.json} and rebuilds
 * {@link BlockVariantRegistry} each reload — see {@link LoadedVariantFamily}
 * for the file shape.
 */
public final class VariantFamilyLoader extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new Gson();
    public static final String DIRECTORY = "variant_families";

    /**
     * The families parsed on the last reload. Never {@code null}; empty before
     * the first reload.
     */
    private static volatile List<LoadedVariantFamily> loaded = List.of();

    public VariantFamilyLoader() {
        super(GSON, DIRECTORY);
    }

    /** The active datapack families; see {@link #loaded}. */
    public static List<LoadedVariantFamily> loaded() {
        return loaded;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<LoadedVariantFamily> parsed = new ArrayList<>();
        for (var e : files.entrySet()) {
            try {
                // A non-object root or a missing required field such as a type's name throws a
                // RuntimeException, which is caught below.
                parsed.add(LoadedVariantFamily.fromJson(GSON.fromJson(e.getValue(), JsonObject.class)));
            } catch (RuntimeException ex) {
                LoconauticsConstants.LOGGER.error("[VariantPicker] bad family {}", e.getKey(), ex);
            }
        }
        // The list is made immutable before the volatile write, so readers on other threads only
        // ever see a complete list.
        loaded = List.copyOf(parsed);
        // The registry is rebuilt from the same snapshot that loaded() now returns, so the two
        // stay in step.
        BlockVariantRegistry.rebuild(loaded);
        LoconauticsConstants.LOGGER.info("[VariantPicker] loaded {} datapack families", loaded.size());
    }
}
