/*
 * Gives each level at most one rope manager through WorldAttached; only ServerLevel instances get
 * one, and get returns null for other levels. onPhysicsTick finds the manager for the physics
 * system's level and passes it to the inherited tick.
 */
package com.rallarel.loconautics.content.steelcable.rope;

import com.rallarel.loconautics.common.strand.RopeManager;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.createmod.catnip.data.WorldAttached;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Per-level manager of the steel-cable / hose ropes; only server levels get one.
 */
public final class SteelCableRopeManager extends RopeManager<SteelCableRope> {

	private static final WorldAttached<SteelCableRopeManager> ATTACHED =
			new WorldAttached<>(l -> l instanceof ServerLevel ? new SteelCableRopeManager() : null);

	private SteelCableRopeManager() {
	}

	public static @Nullable SteelCableRopeManager get(Level level) {
		return ATTACHED.get(level);
	}

	public static void onPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
		// The manager passed to tick can be null when the physics system's level is not a
		// ServerLevel.
		tick(physicsSystem, timeStep, get(physicsSystem.getLevel()));
	}
}
