package com.rallarel.loconautics.common.strand;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The NBT fields every strand kind shares.
 */
public final class StrandNbt {
	private StrandNbt() {}

	/** Writes the shared fields — id, both endpoints, type id, rest length — plus the optional
	 *  {@code Points} tag when {@code points} holds at least two points. */
	public static CompoundTag write(UUID id, @Nullable UUID subLevelA, BlockPos a, @Nullable UUID subLevelB, BlockPos b, String typeId, double restLength, @Nullable List<Vector3d> points) {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Id", id);
		// An absent SubA or SubB marks that end as on the plain level.
		if (subLevelA != null) tag.putUUID("SubA", subLevelA);
		tag.putLong("LocalA", a.asLong());
		if (subLevelB != null) tag.putUUID("SubB", subLevelB);
		tag.putLong("LocalB", b.asLong());
		tag.putString("Type", typeId);
		tag.putDouble("RestLength", restLength);
		// A null or single-point list writes no Points tag, so readPoints returns null for it.
		if (points != null && points.size() >= 2) {
			// Flat [x,y,z,...] list of doubles.
			ListTag pointsTag = new ListTag();
			for (Vector3d p : points) {
				pointsTag.add(DoubleTag.valueOf(p.x));
				pointsTag.add(DoubleTag.valueOf(p.y));
				pointsTag.add(DoubleTag.valueOf(p.z));
			}
			tag.put("Points", pointsTag);
		}
		return tag;
	}

	/** The optional {@code Points} tag, or null when absent. */
	public static @Nullable List<Vector3d> readPoints(CompoundTag tag) {
		// A Points tag holding something other than doubles reads as an empty list.
		if (!tag.contains("Points")) return null;
		ListTag pointsTag = tag.getList("Points", Tag.TAG_DOUBLE);
		List<Vector3d> points = new ArrayList<>(pointsTag.size() / 3);
		// A trailing incomplete triple is dropped: 7 doubles give 2 points.
		for (int i = 0; i + 2 < pointsTag.size(); i += 3) {
			points.add(new Vector3d(pointsTag.getDouble(i), pointsTag.getDouble(i + 1), pointsTag.getDouble(i + 2)));
		}
		return points;
	}
}
