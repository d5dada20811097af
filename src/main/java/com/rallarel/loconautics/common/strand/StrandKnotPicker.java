package com.rallarel.loconautics.common.strand;

import com.simibubi.create.foundation.utility.RaycastHelper;

import dev.ryanhcode.sable.Sable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Client-side picking for strand knots: the player's view ray is clipped against a small box
 * around each interior knot, and the nearest knot in front of the current hit result wins.
 */
@OnlyIn(Dist.CLIENT)
public final class StrandKnotPicker {
	/** Half-extent of each knot's pick box. */
	private static final double KNOT_HALF_EXTENT = 0.2;

	public record Knot(UUID strand, int index, double distance) { }

	private StrandKnotPicker() { }

	/** The nearest knot along the player's view ray within block interaction range and not
	 *  behind the current hit result, or {@code null}. */
	public static @Nullable Knot pick() {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		if (player == null || minecraft.level == null) return null;
		double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
		Vec3 eye = player.getEyePosition();
		Vec3 target = RaycastHelper.getTraceTarget(player, reach, eye);

		// Seeded with the current hit's distance (projected out of any sub-level), so knots
		// behind whatever the player is looking at can't be picked.
		HitResult vanillaHit = minecraft.hitResult;
		Vec3 projectedVanillaHit = vanillaHit == null ? null : Sable.HELPER.projectOutOfSubLevel(minecraft.level, vanillaHit.getLocation());
		// Without a hit, reach squared caps the distance. Single-element arrays let consider carry
		// the best result across strands.
		double[] bestSqr = {projectedVanillaHit == null ? reach * reach : projectedVanillaHit.distanceToSqr(eye)};
		Knot[] best = new Knot[1];
		for (StrandKind kind : StrandKind.values()) {
			for (Map.Entry<UUID, ClientStrands.Strand> entry : kind.clientStrands().entries()) {
				List<ClientStrands.Point> points = entry.getValue().points();
				// Points are read by index so consider works on any strand's point list.
				consider(entry.getKey(), points.size(), i -> points.get(i).position, eye, target, bestSqr, best);
			}
		}
		return best[0];
	}

	/** Clips one strand's interior points against {@code eye→target}, updating {@code bestSqr}
	 *  and {@code best} with any knot no farther than the best so far. */
	private static void consider(UUID strand, int size, IntFunction<Vector3d> point, Vec3 eye, Vec3 target, double[] bestSqr, Knot[] best) {
		// The first and last points are anchors and are skipped, so strands with fewer than three
		// points add nothing.
		for (int i = 1; i < size - 1; ++i) {
			Vector3d knotPoint = point.apply(i);
			AABB box = new AABB(knotPoint.x - KNOT_HALF_EXTENT, knotPoint.y - KNOT_HALF_EXTENT, knotPoint.z - KNOT_HALF_EXTENT,
					knotPoint.x + KNOT_HALF_EXTENT, knotPoint.y + KNOT_HALF_EXTENT, knotPoint.z + KNOT_HALF_EXTENT);
			Optional<Vec3> hit = box.clip(eye, target);
			if (hit.isEmpty()) continue;

			double distSqr = hit.get().distanceToSqr(eye);
			// The test is > rather than >=, so a later knot at equal distance replaces an earlier
			// one.
			if (distSqr > bestSqr[0]) continue;
			bestSqr[0] = distSqr;
			// Comparison uses squared distance; the stored distance is the real one.
			best[0] = new Knot(strand, i, Math.sqrt(distSqr));
		}
	}

	/** The interpolated world position of a strand's knot — null when the strand isn't tracked
	 *  on this client or the index is past its end. */
	public static @Nullable Vec3 knotPosition(UUID strand, int index, float partialTick) {
		for (StrandKind kind : StrandKind.values()) {
			ClientStrands.Strand found = kind.clientStrands().get(strand);
			if (found == null) continue;
			// The first kind that tracks the id decides the answer.
			if (index >= found.size()) return null;
			Vector3d p = found.points().get(index).renderPos(partialTick, new Vector3d());
			return new Vec3(p.x, p.y, p.z);
		}
		return null;
	}

	/** Knot count of a strand — 0 when the strand isn't tracked on this client. */
	public static int knotCount(UUID strand) {
		for (StrandKind kind : StrandKind.values()) {
			ClientStrands.Strand found = kind.clientStrands().get(strand);
			// The first kind that tracks the id gives the count.
			if (found != null) return found.size();
		}
		return 0;
	}
}
