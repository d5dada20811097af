// Stand-in for Minecraft: net.minecraft.server.network.ServerGamePacketListenerImpl, a player's connection on the server.
package net.minecraft.server.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerGamePacketListenerImpl implements PacketListener {
    public final Connection connection;
    public ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    public void send(Packet<?> packet) { connection.send(packet); }

    /**
     * Only moves the player here; Minecraft's version also sends the client a position packet and
     * waits for it to confirm.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }

    /** Uses the held item on the clicked block, if the hit point lies on that block and within reach. */
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.serverLevel());
        BlockHitResult hit = packet.getHitResult();
        BlockPos pos = hit.getBlockPos();
        Vec3 off = hit.getLocation().subtract(Vec3.atCenterOf(pos));
        if (Math.abs(off.x) >= 1.0000001 || Math.abs(off.y) >= 1.0000001 || Math.abs(off.z) >= 1.0000001) return;
        if (!player.canInteractWithBlock(pos, 1.0)) return;
        // Unlike Minecraft, no block updates for the clicked block and its neighbour are sent back
        // to the client.
        player.gameMode.useItemOn(player, player.serverLevel(), player.getItemInHand(packet.getHand()), packet.getHand(), hit);
    }

    /** Uses the item in the hand in the air, if the hand holds one. */
    public void handleUseItem(ServerboundUseItemPacket packet) {
        // Unlike Minecraft, neither this method nor handleInteract first moves the work onto the
        // server thread.
        ItemStack stack = player.getItemInHand(packet.hand());
        if (!stack.isEmpty()) player.gameMode.useItem(player, player.serverLevel(), stack, packet.hand());
    }

    /**
     * Uses a hand on the entity, if it is within reach: on a point of it, NeoForge's specific-interact event
     * (cancelled, nothing more) and the entity's use at that point; else the player's use on it.
     */
    public void handleInteract(ServerboundInteractPacket packet) {
        Entity target = packet.getTarget(player.serverLevel());
        player.setShiftKeyDown(packet.isUsingSecondaryAction());
        if (target == null || !player.canInteractWithEntity(target.getBoundingBox(), 1.0)) return;
        Vec3 location = packet.getLocation();
        if (location == null) {
            player.interactOn(target, packet.getHand());
        } else if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, packet.getHand(), target)).isCanceled()) {
            target.interactAt(player, location, packet.getHand());
        }
    }
}
