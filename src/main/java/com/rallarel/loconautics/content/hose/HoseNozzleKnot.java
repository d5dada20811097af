/*
 * Turns the last hose segment's rotation into the nozzle pose: atNozzle flips a copy half a turn
 * about local X, and backOff gives a one-pixel offset in that pose. From an identity rotation,
 * backOff gives about (0, −0.0625, 0), because the flip turns +Y into −Y.
 */
package com.rallarel.loconautics.content.hose;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Geometry for seating the nozzle at the hose end.
 */
public final class HoseNozzleKnot {
	private HoseNozzleKnot() {}

	/**
	 * The nozzle orientation: the last segment's rotation flipped 180° about local X.
	 */
	public static Quaternionf atNozzle(Quaternionf atKnot) {
		return new Quaternionf(atKnot).rotateX((float) Math.PI);
	}

	/** The offset of {@link #BACK_OFF} along local +Y, rotated into the nozzle orientation. */
	public static Vector3f backOff(Quaternionf atNozzle) {
		return new Vector3f(0.0f, BACK_OFF, 0.0f).rotate(atNozzle);
	}

	/** Inflate factor for the nozzle. */
	public static final float INFLATE = 1.06f;

	/** Back-off distance along local +Y (one pixel). */
	private static final float BACK_OFF = 0.0625f;
}
