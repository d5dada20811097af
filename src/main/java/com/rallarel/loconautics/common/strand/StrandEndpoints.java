package com.rallarel.loconautics.common.strand;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Resolves the two ends of a strand: their sub-levels, block entities, world-space attachment
 * points, and which server level drives the strand.
 */
public final class StrandEndpoints {
	private StrandEndpoints() {}

	/** The server sub-level an id resolves to in the given container, or {@code null} when the
	 *  id or container is missing or the sub-level isn't there. */
	public static @Nullable ServerSubLevel subLevel(@Nullable SubLevelContainer container, @Nullable UUID subLevelId) {
		if (subLevelId == null || container == null) return null;
		// An id that resolves to a sub-level that is not a ServerSubLevel is treated as absent.
		return container.getSubLevel(subLevelId) instanceof ServerSubLevel sub ? sub : null;
	}

	/** Whether an endpoint is loaded: its sub-level resolves, or for a plain end, its position
	 *  is loaded in the level. */
	public static boolean isLoaded(ServerLevel overworld, @Nullable SubLevelContainer container, @Nullable UUID subLevelId, BlockPos local) {
		// For a sub-level end, only the sub-level's presence is checked, not whether its block
		// position is loaded.
		return subLevelId != null ? subLevel(container, subLevelId) != null : overworld.isLoaded(local);
	}

	/** Whether {@code serverLevel} is the level driving a strand, falling back to
	 *  {@code worldDimension} when neither end's sub-level is found anywhere. */
	public static boolean drivenBy(ServerLevel serverLevel, @Nullable UUID subA, @Nullable UUID subB, ResourceKey<Level> worldDimension) {
		// Compared by identity. If the fallback dimension isn't loaded, driverOf returns null and
		// this is false.
		return driverOf(serverLevel.getServer(), subA, subB, worldDimension) == serverLevel;
	}

	/** {@link #drivenBy(ServerLevel, UUID, UUID, ResourceKey)} with the overworld as fallback. */
	public static boolean drivenBy(ServerLevel serverLevel, @Nullable UUID subA, @Nullable UUID subB) {
		return drivenBy(serverLevel, subA, subB, Level.OVERWORLD);
	}

	/** The first server level whose container holds either end's sub-level, or the level of
	 *  {@code targetDimension} when none does. */
	public static @Nullable ServerLevel driverOf(MinecraftServer server, @Nullable UUID subA, @Nullable UUID subB, ResourceKey<Level> targetDimension) {
		// The first level in iteration order wins, even if the two ends sit in different levels'
		// containers.
		for (ServerLevel level : server.getAllLevels()) {
			@Nullable SubLevelContainer container = SubLevelContainer.getContainer(level);
			if (container != null && (subLevel(container, subA) != null || subLevel(container, subB) != null)) {
				return level;
			}
		}
		return server.getLevel(targetDimension);
	}

	/** The block entity at an endpoint, on whichever level actually holds it. */
	public static @Nullable BlockEntity blockEntity(ServerLevel level, @Nullable SubLevelContainer container, @Nullable UUID subLevelId, BlockPos local) {
		// A plain end reads straight from the given level, and the container is ignored.
		if (subLevelId == null) return level.getBlockEntity(local);
		ServerSubLevel sub = subLevel(container, subLevelId);
		return sub == null ? null : sub.getLevel().getBlockEntity(local);
	}

	/** A world-space attachment point, falling back to the block center when the block entity
	 *  isn't a {@link StrandHolder}; {@code null} when the endpoint's sub-level can't be found. */
	public static @Nullable Vector3d worldPoint(ServerLevel level, @Nullable SubLevelContainer container, @Nullable UUID subLevelId, BlockPos local) {
		ServerSubLevel sub = subLevel(container, subLevelId);
		// A sub-level end whose sub-level is missing gives null, never a point looked up on the
		// plain level.
		if (subLevelId != null && sub == null) return null;

		BlockEntity blockEntity = (sub != null ? sub.getLevel() : level).getBlockEntity(local);
		Vec3 anchor = blockEntity instanceof StrandHolder holder
				? holder.getAttachmentPoint()
				: Vec3.atCenterOf(local);
		Vector3d point = new Vector3d(anchor.x, anchor.y, anchor.z);
		// The anchor is in sub-level local coordinates, so only sub-level ends go through the
		// logical pose. Plain-level anchors are already world space.
		return sub == null ? point : sub.logicalPose().transformPosition(point, new Vector3d());
	}
}
