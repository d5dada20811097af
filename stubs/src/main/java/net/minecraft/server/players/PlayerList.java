// Stand-in for Minecraft: net.minecraft.server.players.PlayerList, the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    /** Adds a player who joined (into the level they are in) and sends them the server's data. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(player));
    }

    /** A player who left: their progress is saved. */
    public void remove(ServerPlayer player) {
        // Minecraft's remove also saves the player's data and takes them out of their level; this
        // stub only drops them from the list and saves advancements.
        players.remove(player);
        player.getAdvancements().save();
    }

    public void saveAll() {
        for (ServerPlayer p : players) p.getAdvancements().save();
    }

    /** After a reload, the data goes to every player again. */
    public void reloadResources() {
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(null));
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
}
