package com.rallarel.loconautics.trainphysics.portal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

// "is this world block on the far (portalled) side of a tracked carriage's cut?" -
// resolved by the client-side cut table on the client and by PortalColliders on the server.
public final class PortalCutLookup {

    private PortalCutLookup() {}

    /**
     * Client levels use the client cut table. Server levels use PortalColliders. Any other level
     * answers false.
     */
    public static boolean hidden(Level level, BlockPos pos) {
        if (level.isClientSide()) return PortalCutsClient.hiddenAtPlot(pos.getX(), pos.getY(), pos.getZ());
        return level instanceof ServerLevel sl && PortalColliders.hiddenAt(sl, pos);
    }
}
