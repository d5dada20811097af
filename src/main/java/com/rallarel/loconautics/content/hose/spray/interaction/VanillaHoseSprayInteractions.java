package com.rallarel.loconautics.content.hose.spray.interaction;

import com.rallarel.loconautics.content.hose.spray.HoseSprayDamage;
import com.simibubi.create.content.fluids.potion.PotionFluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/// The shipped default interactions: water douses, lava ignites, and Create's honey
/// and potion fluids affect the entities they hit.
public final class VanillaHoseSprayInteractions {
	private VanillaHoseSprayInteractions() {}


	/// Puts out fire and wets farmland, regardless of power.
	public static final HoseSprayInteraction DOUSE = new HoseSprayInteraction() {
		@Override
		public boolean onBlock(ServerLevel level, BlockPos pos, BlockState state, Direction hitDir, FluidStack fluid, float power) {
			if (state.getBlock() instanceof BaseFireBlock) {
				level.removeBlock(pos, false);
				level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5f, 2.6f);

				return true;
			}

			// Burnt's fire blocks are put out through its own procedure
			if (BurntHoseSprayCompat.LOADED && BurntHoseSprayCompat.isBurntBlock(state)) {
				BurntHoseSprayCompat.douse(level, pos);

				return true;
			}

			if (state.is(Blocks.FARMLAND)) {
				// Only written when not already fully wet
				if (state.getValue(FarmBlock.MOISTURE) < FarmBlock.MAX_MOISTURE) {
					// Flag 3 updates neighbours and sends the change to clients.
					level.setBlock(pos, state.setValue(FarmBlock.MOISTURE, FarmBlock.MAX_MOISTURE), 3);
				}

				return true;
			}

			// Any other solid block takes the spray without a change
			return !state.isAir();
		}

		@Override
		public void onEntity(ServerLevel level, Entity entity, FluidStack fluid, float power, @Nullable LivingEntity attacker) {
			if (entity.isOnFire()) {
				entity.setRemainingFireTicks(0);
			}
		}
	};

	/// Lights fire on the face that was hit, and sets hit entities on fire.
	public static final HoseSprayInteraction IGNITE = new HoseSprayInteraction() {
		@Override
		public boolean onBlock(ServerLevel level, BlockPos pos, BlockState state, Direction hitDir, FluidStack fluid, float power) {
			if (state.getBlock() instanceof BaseFireBlock) {
				return true;
			}

			if (state.isAir()) {
				return false;
			}

			// The neighbour one step against hitDir.
			var firePos = pos.relative(hitDir.getOpposite());

			// Fire is only placed into air, so an existing block there is never replaced.
			if (level.getBlockState(firePos).isAir() && BaseFireBlock.canBePlacedAt(level, firePos, Direction.UP)) {
				level.setBlock(firePos, BaseFireBlock.getState(level, firePos), 3);
			}

			// Handled whether or not a fire could be placed
			return true;
		}

		@Override
		public void onEntity(ServerLevel level, Entity entity, FluidStack fluid, float power, @Nullable LivingEntity attacker) {
			// Burns longer the stronger the spray, plus a point of lava damage
			entity.setRemainingFireTicks((int) ((3.0f + power * 4.0f) * 20.0f));
			// Applied on every contact, not once.
			entity.hurt(HoseSprayDamage.of(level, HoseSprayDamage.Substance.LAVA, attacker), 1.0f);
		}
	};

	/// Registers the named effects and the default fluid interactions.
	public static void register() {
		HoseSprayInteractions.registerEffect("douse", DOUSE);
		HoseSprayInteractions.registerEffect("ignite", IGNITE);

		// Registered by tag, so modded fluids in these tags match. Any exact-fluid entry for them
		// outranks these.
		HoseSprayInteractions.register(FluidTags.WATER, DOUSE);
		HoseSprayInteractions.register(FluidTags.LAVA, IGNITE);

		// Predicates match in registration order, so a fluid matching both gets the potion
		// interaction.
		VanillaHoseSprayInteractions.registerPotion();
		VanillaHoseSprayInteractions.registerHoney();
	}

	/// Create's honey slows living entities it hits. Matched on the registry id rather
	/// than on specific fluids, so any fluid in Create's namespace with "honey" in its
	/// path counts.
	private static void registerHoney() {
		HoseSprayInteractions.register(
			(Fluid f) -> {
				var id = BuiltInRegistries.FLUID.getKey(f);

				return id.getNamespace().equals("create") && id.getPath().contains("honey");
			},
			new HoseSprayInteraction() {
				@Override
				public void onEntity(ServerLevel level, Entity entity, FluidStack fluid, float power, @Nullable LivingEntity attacker) {
					if (entity instanceof LivingEntity living) {
						// 40 ticks at amplifier 1, not ambient, with visible particles.
						living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, true));
					}
				}
			}
		);
	}

	/// Create's potion fluid applies the effects it carries to living entities it hits:
	/// instant effects at once, the rest as effect instances.
	///
	/// Skipped when Create's potion fluid class is not present.
	private static void registerPotion() {
		try {
			// Checked before the predicate that names PotionFluid is ever registered or run.
			Class.forName("com.simibubi.create.content.fluids.potion.PotionFluid");
		} catch (ClassNotFoundException ignored) {
			return;
		}

		HoseSprayInteractions.register(
			(Fluid f) -> f instanceof PotionFluid,
			new HoseSprayInteraction() {
				@Override
				public void onEntity(ServerLevel level, Entity entity, FluidStack fluid, float power, @Nullable LivingEntity attacker) {
					if (entity instanceof LivingEntity living) {
						// A stack without potion contents yields no effects and does nothing.
						var contents = fluid.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);

						for (var effect : contents.getAllEffects()) {
							// Instant effects are applied with no source entity
							if (effect.getEffect().value().isInstantenous()) {
								// The final 1.0 applies the effect at full strength.
								effect.getEffect().value().applyInstantenousEffect(null, null, living, effect.getAmplifier(), 1.0);
							} else {
								// Copied, so each entity gets its own instance. The duration comes
								// from the fluid and does not scale with power.
								living.addEffect(new MobEffectInstance(effect));
							}
						}
					}
				}
			}
		);
	}
}
