// Stand-in for Simulated: dev.simulated_team.simulated.network.packets.PlaceMergingGluePacket, a client placing a pair of merging glue.
package dev.simulated_team.simulated.network.packets;

import foundry.veil.api.network.handler.ServerPacketContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** The glue goes on the face of parentPos towards parentFacing, and on childPos towards childFacing. */
public record PlaceMergingGluePacket(BlockPos parentPos, Direction parentFacing, BlockPos childPos, Direction childFacing) {
    /** Placing the glue blocks is Simulated's own item logic; the stand-in has none, so nothing is placed. */
    public void handle(ServerPacketContext context) {
    }
}
