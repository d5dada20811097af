// Stand-in for NeoForge: net.neoforged.neoforge.network.PacketDistributor.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads. Every payload is written with its codec and read back; a payload for the server
 * goes to the server handler (its player is the server's player of the client's user, if this process
 * runs a client), a payload for players goes to the client handler once per player when this process
 * runs a client.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // The handler runs inside this call instead of going over a connection as in NeoForge;
        // without a client player or a running server it gets a null player.
        Player user = FMLEnvironment.dist == Dist.CLIENT ? Minecraft.getInstance().player : null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Player sender = user == null || server == null ? null : server.getPlayerList().getPlayer(user.getUUID());
        for (CustomPacketPayload each : all(payload, payloads)) {
            NetworkRegistry.deliver(true, each, sender);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(List.of(player), payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(level.players(), payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(new Vec3(x, y, z)) <= radius * radius) {
                near.add(player);
            }
        }
        send(near, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> players = new ArrayList<>();
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                players.addAll(level.players());
            }
        }
        send(players, payload, payloads);
    }

    /** The players that see the entity: every other player in its level. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // NeoForge sends to the players whose chunk tracking covers the entity; here distance
        // plays no part.
        List<ServerPlayer> tracking = new ArrayList<>();
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                if (player != entity) {
                    tracking.add(player);
                }
            }
        }
        send(tracking, payload, payloads);
    }

    private static void send(List<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload each : all(payload, payloads)) {
            // Without a client, no player gets the payload: it is only written and read back once,
            // unlike NeoForge, which sends it to each player.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                NetworkRegistry.roundTrip(false, each);
                continue;
            }
            for (ServerPlayer player : players) {
                NetworkRegistry.deliver(false, each, player);
            }
        }
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<CustomPacketPayload> all = new ArrayList<>();
        all.add(payload);
        all.addAll(List.of(payloads));
        return all;
    }
}
