// Stand-in for Minecraft: net.minecraft.network.protocol.game.ServerboundUseItemOnPacket, a client using an item on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public class ServerboundUseItemOnPacket implements Packet<ServerGamePacketListenerImpl> {
    private final InteractionHand hand;
    private final BlockHitResult blockHit;

    /**
     * Takes no prediction sequence number, unlike Minecraft's constructor.
     */
    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult blockHit) {
        this.hand = hand;
        this.blockHit = blockHit;
    }

    public InteractionHand getHand() { return hand; }
    public BlockHitResult getHitResult() { return blockHit; }

    @Override public void handle(ServerGamePacketListenerImpl listener) { listener.handleUseItemOn(this); }
}
