/*
 * Holds the loaded screw-link ropes of each server level in a WorldAttached map, where client
 * levels map to null. remove takes a rope's active hook out of the physics system before the base
 * removal, since the hook is its own physics object. onPhysicsTick runs the shared tick with this
 * level's manager.
 */
package com.rallarel.loconautics.content.screwlink.rope;

import com.rallarel.loconautics.common.strand.RopeManager;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.UUID;

import net.createmod.catnip.data.WorldAttached;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Level-scoped owner of the loaded screw-link ropes on the server. Strand persistence lives in
 * {@link com.rallarel.loconautics.content.screwlink.ScrewLinkStrandManager}.
 */
public final class ScrewLinkRopeManager extends RopeManager<ScrewLinkRope> {
    private static final WorldAttached<ScrewLinkRopeManager> ATTACHED =
            new WorldAttached<>(level -> level instanceof ServerLevel ? new ScrewLinkRopeManager() : null);

    private ScrewLinkRopeManager() {
    }

    @Nullable
    public static ScrewLinkRopeManager get(Level level) {
        return ATTACHED.get(level);
    }

    @Override
    public void remove(SubLevelPhysicsSystem system, UUID id) {
        // The rope is looked up before super.remove runs, while it is still registered, so its
        // hook can still be reached.
        ScrewLinkRope rope = get(id);
        // Only an active hook is removed. An inactive one is skipped, as it is no longer in the
        // physics world.
        if (rope != null && rope.getHook() != null && rope.getHook().isActive())
            system.removeObject(rope.getHook());
        super.remove(system, id);
    }

    public static void onPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        tick(system, timeStep, get(system.getLevel()));
    }
}
