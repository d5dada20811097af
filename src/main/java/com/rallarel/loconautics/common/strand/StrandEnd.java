package com.rallarel.loconautics.common.strand;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * One end of a strand: the sub-level it sits on (or {@code null} for the plain level) and the
 * block position in that level's own local coordinates.
 */
public record StrandEnd(@Nullable UUID subLevelId, BlockPos local) {

	/**
	 * Null ids match only each other, and a null pos never matches.
	 */
	public boolean matches(@Nullable UUID subLevelId, @Nullable BlockPos pos) {
		return Objects.equals(this.subLevelId, subLevelId) && local.equals(pos);
	}

	public @Nullable UUID subLevelId() {
		return subLevelId;
	}
}
