package com.rallarel.loconautics.common.sable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * A point-in-time resolution of a physics-host UUID to a live Sable sub-level.
 *
 * <p>{@link #absent()} means the host is a sub-level that could not be
 * resolved; a world-space host has neither a sub-level nor the absent flag.
 */
public record BodyRef(@Nullable ServerSubLevel sub, boolean absent) {

	/**
	 * These are shared because results without a sub-level carry no per-call state.
	 */
	private static final BodyRef WORLD = new BodyRef(null, false);
	private static final BodyRef ABSENT = new BodyRef(null, true);

	/**
	 * Resolve {@code id} within {@code level}. A null id is a world-space host; a
	 * non-null id is resolved through {@link SubLevelData#resolve} and yields
	 * {@link #absent()} if it cannot be found.
	 */
	public static BodyRef of(@Nullable ServerLevel level, @Nullable UUID id) {
		if (id == null) {
			return WORLD;
		}
		ServerSubLevel resolved = SubLevelData.resolve(level, id);
		// An id that does not resolve becomes ABSENT, not WORLD, so callers can tell a missing
		// body from a world-space host.
		return resolved == null ? ABSENT : new BodyRef(resolved, false);
	}

	/**
	 * Wrap an already-resolved server sub-level. {@code null} is world-space; a
	 * sub-level that is {@link ServerSubLevel#isRemoved() removed} is {@link #absent()}.
	 */
	public static BodyRef ofBody(@Nullable ServerSubLevel sub) {
		if (sub == null) {
			return WORLD;
		}
		// A removed sub-level is treated as absent, and sub() then returns null.
		return sub.isRemoved() ? ABSENT : new BodyRef(sub, false);
	}

	/** The live sub-level, or {@code null} when world-space or {@link #absent()}. */
	public @Nullable ServerSubLevel sub() {
		// This is null for both WORLD and ABSENT, so callers must check absent() to tell them
		// apart.
		return sub;
	}
}
