// Stand-in for Minecraft: net.minecraft.network.protocol.game.ServerboundUseItemOnPacket.
package net.minecraft.network.protocol.game;

public class ServerboundUseItemOnPacket {
}
