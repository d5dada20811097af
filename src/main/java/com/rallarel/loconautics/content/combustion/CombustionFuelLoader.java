package com.rallarel.loconautics.content.combustion;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallarel.loconautics.LoconauticsConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ResourceLocationException;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.material.Fluid;

/**
 * Reads {@code data/<ns>/combustion_fuel/*.json} and hands the whole table to
 * {@link CombustionFuel} as one replacement.
 * 
 * <pre>
 * { "fluid": "minecraft:water", "rpm": 3.0, "ticks_per_mb": 10 }
 * </pre>
 * 
 * A {@code #} in front of the fluid makes it a fluid tag; anything else names one fluid. A fluid
 * name that resolves nowhere is skipped, not fatal; a malformed file is logged and skipped.
 */
public final class CombustionFuelLoader extends SimpleJsonResourceReloadListener {
	
	private static final Gson GSON = new Gson();
	
	public static final String DIRECTORY = "combustion_fuel";
	
	public CombustionFuelLoader() {
		super(GSON, DIRECTORY);
	}
	
	@Override
	protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
		Map<Fluid, CombustionFuel> fluids = new LinkedHashMap<>();
		List<CombustionFuel>       tags = new ArrayList<>();
		
		// Each file is parsed on its own; a failure drops only that file, and the others still
		// load.
		for (Map.Entry<ResourceLocation, JsonElement> entry : files.entrySet()) {
			try {
				parse(GSON.fromJson(entry.getValue(), JsonObject.class), fluids, tags);
			} catch (IllegalArgumentException | IllegalStateException | ClassCastException | NullPointerException | ResourceLocationException ex) {
				LoconauticsConstants.LOGGER.error("[Fuel] bad combustion fuel file {}", entry.getKey(), ex);
			}
		}
		
		// Runs even when every file failed, so such a reload leaves no fuel at all rather than
		// keeping the old table.
		CombustionFuel.replace(fluids, tags);
		LoconauticsConstants.LOGGER.info("[Fuel] loaded {} fluid and {} tag combustion fuels", fluids.size(), tags.size());
	}
	
	private static void parse(JsonObject o, Map<Fluid, CombustionFuel> fluids, List<CombustionFuel> tags) {
		String fuel = o.get("fluid").getAsString();
		float  rpm = o.get("rpm").getAsFloat();
		float  ticksPerMb = o.get("ticks_per_mb").getAsFloat();
		// Checked here rather than at burn time, so a bad file is reported while the table is built.
		if (rpm <= 0 || ticksPerMb <= 0)
			throw new IllegalArgumentException("rpm and ticks_per_mb must be above zero for " + fuel);
		
		if (fuel.startsWith("#")) {
			// The key keeps its leading "#". The tag is never checked at load, so an unknown tag
			// is kept and simply matches no fluid.
			tags.add(new CombustionFuel(fuel, ResourceLocation.parse(fuel.substring(1)), rpm, ticksPerMb));
			return;
		}
		
		ResourceLocation id = ResourceLocation.parse(fuel);
		// An unknown fluid id is only logged at debug level, so a fuel for a fluid that is not
		// present drops out without an error.
		Fluid burns = BuiltInRegistries.FLUID.getOptional(id).orElse(null);
		if (burns == null) {
			LoconauticsConstants.LOGGER.debug("[Fuel] fuel for absent fluid {}", id);
			return;
		}
		// A later file naming the same fluid replaces the earlier entry. The key is the parsed id,
		// so "water" is stored as "minecraft:water".
		fluids.put(burns, new CombustionFuel(id.toString(), null, rpm, ticksPerMb));
	}
	
}
