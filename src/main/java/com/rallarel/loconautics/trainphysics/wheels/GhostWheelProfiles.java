package com.rallarel.loconautics.trainphysics.wheels;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.track.TrackProfile;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

// Per-block ghost-bogey sway limits surfaced as a NeoForge data map, plus the floor a bogey's
// carrier rests on.
public final class GhostWheelProfiles {
	public static final DataMapType<Block, GhostWheelProfile> TYPE = DataMapType.builder(
			LoconauticsConstants.id("ghost_wheel"), Registries.BLOCK, GhostWheelProfile.CODEC
	).build();

	private GhostWheelProfiles() { }

	public static void register(RegisterDataMapTypesEvent event) {
		// TYPE must be registered through this event before getData can resolve it.
		event.register(TYPE);
	}

	// The sway limits governing this bogey: the data-map profile for its block, resolved by size,
	// or the conservative default when the block has no profile. `bogeyData` is the bogey's data tag;
	// the size is read from `size_key` when the profile declares one and the tag holds it, else the
	// base `limits` apply.
	public static GhostWheelProfile.Limits limitsOf(BlockState bogeyState, CompoundTag bogeyData) {
		// Null when this block has no `ghost_wheel` entry in any loaded datapack.
		var profile = bogeyState.getBlockHolder().getData(TYPE);
		// Blocks without a profile get the default limits, never an error.
		if (profile == null) return GhostWheelProfile.DEFAULT_LIMITS;
		// Size lookup needs both a declared key and a tag that holds it. A null tag, or a tag
		// without the key, falls through to the base limits.
		if (!profile.sizeKey().isEmpty() && bogeyData != null && bogeyData.contains(profile.sizeKey().get()))
			return profile.limitsFor(bogeyData.getInt(profile.sizeKey().get()));
		return profile.limits();
	}

	// The ground height the body-pose carrier rests on: higher for a monorail than for a pair of rails.
	public static double floor(boolean monorail) { return monorail ? LoconauticsConstants.MONORAIL_PAD_FLOOR : LoconauticsConstants.RAIL_HEAD_HEIGHT; }

	// The ground a bogey's carrier rests on, read from its track profile.
	public static double floorOf(BlockState bogeyState) {
		return TrackProfile.ofBogey(bogeyState).padFloor();
	}
}
