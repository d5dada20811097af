package com.rallarel.loconautics.trainphysics.glue;

import com.rallarel.loconautics.LoconauticsConstants;
import com.simibubi.create.content.trains.track.TrackMaterial;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Half of this rail type's gauge, read off the track material.
 */
public final class RailGauge {
	private RailGauge() {
	}

	/** Standard half gauge, also used as the fallback. */
	public static final double STANDARD_HALF = 0.965;

	/**
	 * Types not listed here fall back to STANDARD_HALF.
	 */
	private static final Map<ResourceLocation, Double> HALF_BY_TYPE = Map.of(
		ResourceLocation.fromNamespaceAndPath("railways", "wide_gauge"), 1.4649999999999999,
		ResourceLocation.fromNamespaceAndPath("railways", "narrow_gauge"), 0.5275,
		LoconauticsConstants.RAILWAYS_UNIVERSAL_TRACK, 0.5275
	);
	private static final ResourceLocation PHANTOM = ResourceLocation.fromNamespaceAndPath("railways", "phantom");

	/** Null material or null/phantom track type -> the standard gauge. */
	public static double halfGauge(TrackMaterial material) {
		// Phantom is matched on the material id, all other types on the track type id.
		return material == null || material.trackType == null || PHANTOM.equals(material.id)
			? STANDARD_HALF
			: HALF_BY_TYPE.getOrDefault(material.trackType.id, STANDARD_HALF);
	}
}
