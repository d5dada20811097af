// Stand-in for Hullsteel: com.rallarel.hullsteel.api.SocketIntegration, what another mod plugs into Hullsteel's fluid hatch sockets.
package com.rallarel.hullsteel.api;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface SocketIntegration {
    /** Called each server tick of a hatch, with its facing and whether its lid is open and it is raised. */
    void serverTick(BlockEntity socket, Direction facing, boolean open, boolean raised);

    /** Whether the integration keeps the hatch's lid from closing. */
    boolean holdsLidOpen(BlockEntity socket);
}
