/*
 * Combines an optional base interaction with entity rules and an entity-type blacklist. Block hits
 * go to the base alone. Entity hits stop at any blacklist match; otherwise the base runs first,
 * then the first matching rule.
 */
package com.rallarel.loconautics.content.hose.spray.interaction;

import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntityRule;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public record CompositeSprayInteraction(@Nullable HoseSprayInteraction base, List<HoseSprayEntityRule> rules, List<Predicate<EntityType<?>>> blacklist) implements HoseSprayInteraction {
	@Override
	public boolean onBlock(ServerLevel level, BlockPos pos, BlockState state, Direction hitDir, FluidStack fluid, float power) {
		if (this.base != null) {
			return this.base.onBlock(level, pos, state, hitDir, fluid, power);
		}

		// With no base, any non-air block counts as taking the spray.
		return !state.isAir();
	}

	@Override
	public void onEntity(ServerLevel level, Entity entity, FluidStack fluid, float power, @Nullable LivingEntity attacker) {
		// A blacklisted type gets neither the base effect nor any rule.
		for (var b : this.blacklist) {
			if (b.test(entity.getType())) {
				return;
			}
		}

		if (this.base != null) {
			this.base.onEntity(level, entity, fluid, power, attacker);
		}

		for (var rule : this.rules) {
			if (rule.matches(entity)) {
				rule.action().apply(level, entity, power, attacker);

				// Rules are tried in list order, so later matches never run.
				break;
			}
		}
	}
}
