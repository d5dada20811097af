/*
 * Computes hose thickness scales for rendering: a cosine wave travelling along the hose over time,
 * a smoothstep front where the fill ends, and the mapping from either value to a thickness factor.
 */
package com.rallarel.loconautics.content.hose;

/**
 * Pure math of the hose's swell: a travelling wave and a smoothstep fill front.
 */
public final class HoseSwell {
	private HoseSwell() {}

	/** The swell depth in pixels. */
	public static final float MAX_SWELL_PX = 0.8f;

	/** Phase step per block of distance, in revolutions. */
	public static final double PHASE_STEP = 0.25;

	/** Ticks per travelling-wave revolution. */
	public static final float WAVE_PERIOD_TICKS = 27f;

	/**
	 * The travelling-wave shape: {@code 0.5 × (1 − cos(phase))}, from 0 to 1.
	 */
	public static float wavePx(double stepTraveled) {
		return (float) (0.5 * (1.0 - Math.cos(stepTraveled)));
	}

	/**
	 * The fill front: a smoothstep of {@code fill − cumDist}, clamped to [0, 1].
	 */
	public static float frontPx(double fill, double cumDist) {
		// For fill 5.5 at cumDist 5 the difference is 0.5, giving 0.5·0.5·(3−1) = 0.5. Past the
		// fill the result is 0, and one block or more behind it the result is 1.
		float diff = (float) Math.max(0, Math.min(1, fill - cumDist));
		return diff * diff * (3 - 2 * diff);
	}

	/**
	 * The thickness scale for a swell value: {@code (3 + MAX_SWELL_PX · swellPx) / 3}.
	 */
	public static float scale(float swellPx) {
		// A swell of 0 gives 1.0, and a full swell of 1 gives 3.8/3 ≈ 1.267.
		return (3f + MAX_SWELL_PX * swellPx) / 3f;
	}

	/**
	 * The travelling swell scale at a time and a distance from the entry.
	 */
	public static float travelling(double ticks, double distFromEntry) {
		// The phase is in radians, turning once every 27 ticks and shifted back a quarter turn per
		// block from the entry. At tick 13.5 the entry reaches π, the widest scale, and a point
		// two blocks along reaches π at tick 27, so crests move away from the entry.
		double phase = (ticks / WAVE_PERIOD_TICKS) * Math.PI * 2.0 - distFromEntry * PHASE_STEP * Math.PI * 2.0;
		return scale(wavePx(phase));
	}
}
