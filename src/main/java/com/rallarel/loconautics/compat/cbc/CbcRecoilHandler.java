/*
 * Watches entities joining a level and passes newly spawned cannon projectiles to CbcTrainCompat,
 * on the server only.
 */
package com.rallarel.loconautics.compat.cbc;

import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

/**
 * Feeds cannon shots to {@link CbcTrainCompat#onShellFired}. Added to the game bus in the mod's
 * common setup only when Create Big Cannons is loaded, so this class never loads without it.
 */
public final class CbcRecoilHandler {

    private CbcRecoilHandler() {
    }

    /** A shell entering a server level, other than from a loaded chunk, has just been fired. */
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Skipping entities loaded from disk keeps a shell from a reloaded chunk from being taken
        // as a new shot.
        if (event.getLevel().isClientSide() || event.loadedFromDisk())
            return;
        if (event.getEntity() instanceof AbstractCannonProjectile projectile)
            CbcTrainCompat.onShellFired(event.getLevel(), projectile);
    }
}
