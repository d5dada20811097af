// Stand-in for Simulated: dev.simulated_team.simulated.network.packets.PlaceMergingGluePacket.
package dev.simulated_team.simulated.network.packets;

public class PlaceMergingGluePacket {
}
