package com.rallarel.loconautics.trainphysics.wheels;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

// Per-block ghost-bogey sway data, stored as a NeoForge data map keyed `loconautics:ghost_wheel`.
//
// A single block may declare different sway limits per size. `sizes` maps the size (an integer,
// written as a string key in the datapack) to a Limits entry; the bogey's current size is read from
// its block-data tag under the configured `size_key`. When no size applies, the base `limits` is used.
public record GhostWheelProfile(GhostWheelProfile.Limits limits, Optional<String> sizeKey, Map<Integer, GhostWheelProfile.Limits> sizes) {

	/**
	 * Upper bound for yaw, pitch and roll in the codec. A datapack value above 25 fails to decode;
	 * it is never clamped.
	 */
	public static final double MAX_SWING_DEGREES = 25.0;

	/**
	 * Upper bound on `along`. The codec accepts 1 to 6 and defaults to 1 when the field is absent.
	 */
	public static final int MAX_ALONG = 6;

	// Per-axle sway limits: three rotations (degrees) + a damping factor + how many consecutive
	// bogeys swing together (`along`). Values outside the allowed ranges fail to decode.
	public record Limits(double yaw, double pitch, double roll, double damping, int along) {
		public static final Codec<Limits> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.doubleRange(0, MAX_SWING_DEGREES).fieldOf("yaw").forGetter(Limits::yaw),
			Codec.doubleRange(0, MAX_SWING_DEGREES).fieldOf("pitch").forGetter(Limits::pitch),
			Codec.doubleRange(0, MAX_SWING_DEGREES).fieldOf("roll").forGetter(Limits::roll),
			Codec.doubleRange(0, 64).fieldOf("damping").forGetter(Limits::damping),
			Codec.intRange(1, MAX_ALONG).optionalFieldOf("along", 1).forGetter(Limits::along)
		).apply(i, Limits::new));

		/**
		 * Compares everything except `along`, so entries that differ only in how many bogeys swing
		 * together count as the same swing. Uses exact double equality.
		 */
		public boolean sameSwing(Limits o) { return yaw == o.yaw && pitch == o.pitch && roll == o.roll && damping == o.damping; }

		/**
		 * Converts for callers that work in radians, e.g. 12.5° gives about 0.218 rad.
		 */
		public double yawRadians()   { return Math.toRadians(yaw); }
		public double pitchRadians() { return Math.toRadians(pitch); }
		public double rollRadians()  { return Math.toRadians(roll); }
	}

	// Datapack map keys are strings, so the integer size is parsed from the key; a key that isn't
	// a whole number is a decode error.
	private static final Codec<Integer> SIZE_KEY = Codec.STRING.comapFlatMap(s -> {
		// parseInt accepts a leading sign, so "-2" decodes as a size. A key beyond int range
		// throws and becomes a decode error.
		try { return DataResult.success(Integer.parseInt(s)); }
		catch (NumberFormatException e) { return DataResult.error(() -> "not a whole number: " + s); }
	}, String::valueOf);
	/**
	 * A missing `size_key` decodes to empty and a missing `sizes` to an empty map, so only
	 * `limits` is required.
	 */
	public static final Codec<GhostWheelProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
		Limits.CODEC.fieldOf("limits").forGetter(GhostWheelProfile::limits),
		Codec.STRING.optionalFieldOf("size_key").forGetter(GhostWheelProfile::sizeKey),
		Codec.unboundedMap(SIZE_KEY, Limits.CODEC).optionalFieldOf("sizes", Map.of()).forGetter(GhostWheelProfile::sizes)
	).apply(i, GhostWheelProfile::new));

	// Conservative default (12.5° yaw/pitch, 5° roll, damping 4, along 1).
	public static final Limits DEFAULT_LIMITS = new Limits(12.5, 12.5, 5.0, 4.0, 1);

	// The fallback profile: base limits, no size_key, no sizes.
	public static final GhostWheelProfile DEFAULT = new GhostWheelProfile(DEFAULT_LIMITS, Optional.empty(), Map.of());

	// The limits that apply at `size`: the matching `sizes` entry, else the base `limits`.
	public Limits limitsFor(int size) { return sizes.getOrDefault(size, limits); }
}
