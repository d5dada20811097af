package com.rallarel.loconautics.common.strand;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * Keeps a strand point out of solid geometry by pushing it out of every overlapping collision
 * box along the shallowest axis.
 */
public final class StrandCollision {
	private StrandCollision() {}

	/** Pushes {@code worldPoint} (world coordinates) out of every block collision and every
	 *  nearby sub-level's collision, mutating it in place. Returns whether it moved. */
	public static boolean pushOut(Level serverLevel, Vector3d worldPoint, double radius) {
		// Plain-level blocks are handled first, so each sub-level pass below starts from the point
		// those blocks already pushed.
		boolean moved = pushOutOfBlocks(serverLevel, worldPoint, radius);
		BoundingBox3d box = new BoundingBox3d(
				worldPoint.x - radius, worldPoint.y - radius, worldPoint.z - radius,
				worldPoint.x + radius, worldPoint.y + radius, worldPoint.z + radius);
		for (SubLevel subLevel : Sable.HELPER.getAllIntersecting(serverLevel, box)) {
			// Sub-level collision is in that sub-level's local frame. The point is moved into that
			// frame, pushed there, and written back only if it moved, so worldPoint is untouched
			// when nothing collides.
			Vector3d local = subLevel.logicalPose().transformPositionInverse(worldPoint, new Vector3d());
			if (pushOutOfBlocks(subLevel.getLevel(), local, radius)) {
				// Write the pushed local point back into world space in place.
				subLevel.logicalPose().transformPosition(local, worldPoint);
				moved = true;
			}
		}
		return moved;
	}

	private static boolean pushOutOfBlocks(Level level, Vector3d point, double radius) {
		AABB search = new AABB(
				point.x - radius, point.y - radius, point.z - radius,
				point.x + radius, point.y + radius, point.z + radius);
		boolean moved = false;
		// Each collision box is inflated by the radius, so the point itself is tested against it.
		for (VoxelShape shape : level.getBlockCollisions(null, search)) {
			for (AABB box : shape.toAabbs()) {
				AABB grown = box.inflate(radius);
				if (pushOutOfBox(point, grown)) moved = true;
			}
		}
		return moved;
	}

	private static boolean pushOutOfBox(Vector3d p, AABB b) {
		// Strict comparisons: a point exactly on a face counts as outside, so a point already
		// snapped to a face is not pushed again by the same box.
		if (p.x <= b.minX || p.x >= b.maxX || p.y <= b.minY || p.y >= b.maxY || p.z <= b.minZ || p.z >= b.maxZ) {
			return false;
		}
		double[] depth = {
				p.x - b.minX, b.maxX - p.x,
				p.y - b.minY, b.maxY - p.y,
				p.z - b.minZ, b.maxZ - p.z,
		};
		// Ties go to the earliest entry (x before y before z, min before max). Depths {0.3, 0.7,
		// 0.1, 0.9, 0.5, 0.5} give 2, so y snaps to minY.
		int best = 0;
		for (int i = 1; i < depth.length; i++) {
			if (depth[i] < depth[best]) best = i;
		}
		switch (best) {
			case 0 -> p.x = b.minX;
			case 1 -> p.x = b.maxX;
			case 2 -> p.y = b.minY;
			case 3 -> p.y = b.maxY;
			case 4 -> p.z = b.minZ;
			default -> p.z = b.maxZ;
		}
		return true;
	}
}
