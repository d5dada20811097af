// Stand-in for Minecraft: net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket.
package net.minecraft.network.protocol.common;

public class ClientboundCustomPayloadPacket {
}
