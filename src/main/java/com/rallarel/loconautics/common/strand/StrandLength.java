package com.rallarel.loconautics.common.strand;

import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;

import java.util.List;

import org.joml.Vector3dc;

/**
 * Length arithmetic for strands: polyline lengths, rest lengths, and spawn lengths.
 */
public final class StrandLength {
	/** Length each interior point adds to the rest length. */
	public static final double SEGMENT_LENGTH = 1.0;
	/** Minimum spawn length between two anchors. */
	public static final double ASSUMED_GAP = 2.0;
	/** Sentinel for "no valid length": non-finite span or longer than allowed. */
	public static final double TOO_LONG = -1.0;

	private StrandLength() { }

	/** Total length of the polyline through the given points. */
	public static double polyline(List<? extends Vector3dc> points) {
		double length = 0;
		// An empty or single-point list has length 0.
		for (int i = 0; i < points.size() - 1; ++i) {
			length += points.get(i).distance(points.get(i + 1));
		}
		return length;
	}

	/** Current polyline length of a rope. */
	public static double current(RopePhysicsObject rope) {
		return polyline(rope.getPoints());
	}

	/** The extension goal plus {@link #SEGMENT_LENGTH} per interior point. */
	public static double rest(double extensionGoal, int pointCount) {
		// An extensionGoal of 5 with 4 points gives 5 + 2 × 1.0 = 7. Two or fewer points add
		// nothing.
		return extensionGoal + Math.max(0, pointCount - 2) * SEGMENT_LENGTH;
	}

	/**
	 * The length a fresh strand between two anchors spawns with: the anchor distance, at least
	 * {@link #ASSUMED_GAP}. {@link #TOO_LONG} when the distance isn't finite or the length
	 * exceeds {@code maxLength}.
	 */
	public static double spawnLength(Vector3dc anchorA, Vector3dc anchorB, double maxLength) {
		double span = anchorA.distance(anchorB);
		// A NaN or infinite span yields TOO_LONG.
		if (!Double.isFinite(span)) return TOO_LONG;

		// Anchors 0.5 apart with maxLength 10 give 2.0. Anchors 12 apart with maxLength 10 give
		// TOO_LONG.
		double length = Math.max(span, ASSUMED_GAP);
		return length > maxLength ? TOO_LONG : length;
	}
}
