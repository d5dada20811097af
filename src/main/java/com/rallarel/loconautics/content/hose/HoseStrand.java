/*
 * Mutable record of one hose strand, written to and rebuilt from a compound tag for the strand
 * store. The id, winch position and type are always saved. The nozzle positions, the polyline and
 * its extension progress are optional and saved only when set, so fromNbt leaves them at their
 * defaults when their keys are absent.
 */
package com.rallarel.loconautics.content.hose;

import com.rallarel.loconautics.common.strand.StrandNbt;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Hose strand data: the winch end, the nozzle end, and the hose's live state
 * ({@link #currentLength}, {@link #locked}, {@link #fluidBuffer}). */
public final class HoseStrand {
	public final UUID id;
	public BlockPos winchPos;
	public BlockPos nozzlePos;
	/**
	 * The sub-level the nozzle lives on, or null.
	 */
	@Nullable
	public UUID nozzleSubLevelId;
	/**
	 * The nozzle's position local to its sub-level, or null. Read back only when present.
	 */
	@Nullable
	public BlockPos nozzleLocalPos;
	public HoseType type;
	public float currentLength;
	public boolean locked;
	public int fluidBuffer;
	/**
	 * The anchored polyline, or {@code null} when none is stored. Saved only with at least two points.
	 */
	@Nullable
	public List<Vector3d> points;
	/**
	 * The extension progress of the {@link #points} polyline (1.0 = done). Saved and read only
	 * together with {@code points}.
	 */
	public double extensionGoal = 1.0;
	/** The dimension of the strand; defaults to the overworld when not saved. */
	public ResourceKey<Level> dimension = Level.OVERWORLD;

	public HoseStrand(UUID id, BlockPos winchPos, HoseType type) {
		this.id = id;
		this.winchPos = winchPos;
		this.type = type;
	}

	public CompoundTag toNbt() {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Id", id);
		tag.putLong("WinchPos", winchPos.asLong());
		// nozzlePos has no nullable mark but is set only after construction, so it is saved only
		// when present.
		if (nozzlePos != null) tag.putLong("NozzlePos", nozzlePos.asLong());
		if (nozzleSubLevelId != null) tag.putUUID("NozzleSub", nozzleSubLevelId);
		if (nozzleLocalPos != null) tag.putLong("NozzleLocal", nozzleLocalPos.asLong());
		// Saved as the type's resource id, which fromNbt resolves back through HoseType.get.
		tag.putString("Type", type.id().toString());
		tag.putFloat("Length", currentLength);
		tag.putBoolean("Locked", locked);
		tag.putInt("Fluid", fluidBuffer);
		// Points are flattened into one list of x, y, z doubles, so two points give six entries. A
		// null list, or one with fewer than two points, saves neither the points nor ExtGoal.
		if (points != null && points.size() >= 2) {
			ListTag pts = new ListTag();
			for (var p : points) {
				pts.add(DoubleTag.valueOf(p.x));
				pts.add(DoubleTag.valueOf(p.y));
				pts.add(DoubleTag.valueOf(p.z));
			}
			tag.put("Points", pts);
			// The extension progress is only meaningful alongside the points.
			tag.putDouble("ExtGoal", extensionGoal);
		}
		tag.putString("Dim", dimension.location().toString());
		return tag;
	}

	public static HoseStrand fromNbt(CompoundTag tag) {
		HoseType type = HoseType.get(ResourceLocation.parse(tag.getString("Type")));
		HoseStrand s = new HoseStrand(tag.getUUID("Id"),
				BlockPos.of(tag.getLong("WinchPos")), type);
		if (tag.contains("NozzlePos")) s.nozzlePos = BlockPos.of(tag.getLong("NozzlePos"));
		if (tag.contains("NozzleSub")) s.nozzleSubLevelId = tag.getUUID("NozzleSub");
		if (tag.contains("NozzleLocal")) s.nozzleLocalPos = BlockPos.of(tag.getLong("NozzleLocal"));
		// Missing length, lock or fluid keys read back as 0 and false, the tag's defaults for
		// absent numbers and booleans.
		s.currentLength = tag.getFloat("Length");
		s.locked = tag.getBoolean("Locked");
		s.fluidBuffer = tag.getInt("Fluid");
		s.points = StrandNbt.readPoints(tag);
		// Without points, the extension progress keeps its default of 1.0 instead of reading a
		// missing key.
		if (s.points != null) s.extensionGoal = tag.getDouble("ExtGoal");
		// Absent ⇒ overworld.
		if (tag.contains("Dim")) {
			s.dimension = ResourceKey.create(Registries.DIMENSION,
					ResourceLocation.parse(tag.getString("Dim")));
		}
		return s;
	}
}
