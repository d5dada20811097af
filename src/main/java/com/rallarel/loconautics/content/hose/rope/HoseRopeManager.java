/*
 * Keeps one HoseRopeManager per level through WorldAttached and routes each physics tick to the
 * shared RopeManager tick with that level's manager.
 */
package com.rallarel.loconautics.content.hose.rope;

import com.rallarel.loconautics.common.strand.RopeManager;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.createmod.catnip.data.WorldAttached;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Per-level registry of every physical hose rope; only server levels get one. */
public final class HoseRopeManager extends RopeManager<HoseRope> {

    /**
     * A level that is not a ServerLevel maps to null, so get returns null there and onPhysicsTick
     * passes that null on to RopeManager.tick.
     */
    private static final WorldAttached<HoseRopeManager> ATTACHED =
            new WorldAttached<>(level -> level instanceof ServerLevel ? new HoseRopeManager() : null);

    private HoseRopeManager() {}

    @Nullable
    public static HoseRopeManager get(final Level level) {
        return ATTACHED.get(level);
    }

    public static void onPhysicsTick(final SubLevelPhysicsSystem system, final double timeStep) {
        RopeManager.tick(system, timeStep, get(system.getLevel()));
    }
}
