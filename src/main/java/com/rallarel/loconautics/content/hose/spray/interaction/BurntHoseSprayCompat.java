package com.rallarel.loconautics.content.hose.spray.interaction;

import com.rallarel.loconautics.LoconauticsConstants;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

/// Optional support for the Burnt mod: which blocks are its fire, and how to douse one.
final class BurntHoseSprayCompat {
	/**
	 * Read once, when the class first loads.
	 */
	static final boolean LOADED = ModList.get().isLoaded("burnt");

	/**
	 * Static fields initialise in textual order, so this must follow LOADED. Placed above it, the
	 * lookup would see false and always yield null.
	 */
	private static final Method EXTINGUISH = BurntHoseSprayCompat.resolveExtinguish();

	private BurntHoseSprayCompat() {}


	/// Any block registered under Burnt's namespace.
	static boolean isBurntBlock(BlockState state) {
		// This matches every block in that namespace, not only fire blocks.
		return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("burnt");
	}

	/// Puts the fire out with Burnt's own procedure, when it was found, and plays the
	/// extinguish sound either way.
	static void douse(ServerLevel level, BlockPos pos) {
		if (BurntHoseSprayCompat.EXTINGUISH != null) {
			try {
				// The method is static, so the receiver is null. An exception thrown inside the
				// procedure arrives as InvocationTargetException and is caught below.
				BurntHoseSprayCompat.EXTINGUISH.invoke(null, level, pos.getX(), pos.getY(), pos.getZ());
			} catch (ReflectiveOperationException e) {
				// The sound below does not depend on the procedure
				LoconauticsConstants.LOGGER.debug("Burnt ExtinguishBlockProcedure invoke failed", e);
			}
		}

		level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5f, 2.6f);
	}

	/// Resolved by name rather than imported, so this class loads without Burnt present.
	/// A miss is logged and leaves the method null.
	private static Method resolveExtinguish() {
		if (!BurntHoseSprayCompat.LOADED) {
			return null;
		}

		try {
			var procedure = Class.forName("net.pixelbank.burnt.procedures.ExtinguishBlockProcedure");
			return procedure.getMethod("execute", ServerLevel.class, int.class, int.class, int.class);
		} catch (ReflectiveOperationException e) {
			LoconauticsConstants.LOGGER.debug("Burnt ExtinguishBlockProcedure lookup failed", e);
			return null;
		}
	}
}
