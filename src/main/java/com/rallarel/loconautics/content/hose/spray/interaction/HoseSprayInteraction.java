package com.rallarel.loconautics.content.hose.spray.interaction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/// What a spray does, beyond moving fluid. Both hooks default to doing nothing.
///
/// The hooks keep no state; anything that should happen once has to change the
/// block or entity so that the next contact no longer applies.
public interface HoseSprayInteraction {
	/// The spray hit a block. Returns true when the block takes the spray; false by
	/// default.
	default boolean onBlock(
		ServerLevel level,
		BlockPos pos,
		BlockState state,
		Direction hitDir,
		FluidStack fluid,
		float power
	) {
		// Implementations that override only onEntity inherit this, so no block takes their spray.
		return false;
	}

	/// The spray hit an entity. {@code attacker} is whoever aimed it, if anyone.
	default void onEntity(
		ServerLevel level,
		Entity entity,
		FluidStack fluid,
		float power,
		@Nullable LivingEntity attacker
	) {}
}
