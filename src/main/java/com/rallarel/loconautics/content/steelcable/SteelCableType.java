package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.rallarel.loconautics.config.LoconauticsConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * A named physical profile for steel cables.
 */
public record SteelCableType(ResourceLocation id, int maxSpan, float maxStretchAllowed,
							 float snapStretchPercent, StrandKind kind, boolean carriesFluid) {

	/**
	 * Concurrent map; registering an id that already exists replaces the earlier type.
	 */
	private static final Map<ResourceLocation, SteelCableType> REGISTRY = new ConcurrentHashMap<>();

	public static final SteelCableType DEFAULT = register(new SteelCableType(
			LoconauticsConstants.id("default"), 32, 25f, 0f, StrandKind.STEEL_CABLE, false));

	public static final SteelCableType HOSE_LINK = register(new SteelCableType(
			LoconauticsConstants.id("hose_link"), 28, 25f, 50f, StrandKind.HOSE_LINK, true));

	public static SteelCableType register(SteelCableType type) {
		REGISTRY.put(type.id(), type);
		return type;
	}

	public static SteelCableType get(ResourceLocation id) {
		// Unknown ids resolve to DEFAULT rather than null.
		return REGISTRY.getOrDefault(id, DEFAULT);
	}

	/**
	 * The default cable and the hose link read their span from the server config once it is loaded;
	 * otherwise the record's own field is used.
	 */
	public int maxSpan() {
		// Until the server config loads, the record's own values apply: 32 for the default cable,
		// 28 for the hose link.
		if (!LoconauticsConfig.SERVER_SPEC.isLoaded()) {
			return maxSpan;
		}
		if (this == DEFAULT) {
			// The configured range is a double rounded to the nearest int, e.g. 32.5 gives 33.
			return (int) Math.round(LoconauticsConfig.STEEL_CABLE_MAX_RANGE.get());
		}
		if (this == HOSE_LINK) {
			return LoconauticsConfig.HOSE_MAX_LENGTH.get();
		}
		return maxSpan;
	}
}
