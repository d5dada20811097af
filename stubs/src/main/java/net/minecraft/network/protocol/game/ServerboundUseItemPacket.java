// Stand-in for Minecraft: net.minecraft.network.protocol.game.ServerboundUseItemPacket, a client using the item in a hand in the air.
package net.minecraft.network.protocol.game;

import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand) {
}
