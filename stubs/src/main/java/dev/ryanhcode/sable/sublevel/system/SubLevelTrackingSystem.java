// Stand-in for Sable: dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem, which players follow which sub-levels, and its plugins.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelTrackingPlugin;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import foundry.veil.api.network.VeilPacketManager;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubLevelTrackingSystem {
    private final ServerSubLevelContainer container;
    private final ServerLevel level;
    private final List<SubLevelTrackingPlugin> plugins = new CopyOnWriteArrayList<>();
    private int interpolationTick;

    public SubLevelTrackingSystem(ServerSubLevelContainer container) {
        this.container = container;
        this.level = container.getLevel();
    }

    /** Sends to every player tracking the sub-level. */
    public VeilPacketManager.PacketSink serverWidePlayerSink(ServerSubLevel subLevel) {
        return packet -> {
            for (UUID id : subLevel.getTrackingPlayers()) {
                ServerPlayer player = this.level.getServer().getPlayerList().getPlayer(id);
                if (player != null) VeilPacketManager.player(player).sendPacket(packet);
            }
        };
    }

    public void addTrackingPlugin(SubLevelTrackingPlugin plugin) {
        this.plugins.add(plugin);
    }

    /**
     * Every player in the level tracks every sub-level; a player who tracked one and is no longer in the level is told to stop
     * tracking it. The plugins send their data.
     */
    public void tick() {
        this.interpolationTick++;
        List<UUID> players = this.level.players().stream().map(p -> p.getUUID()).toList();
        for (ServerSubLevel sub : this.container.getAllSubLevels()) {
            for (UUID gone : List.copyOf(sub.getTrackingPlayers())) {
                if (players.contains(gone)) continue;
                ServerPlayer player = this.level.getServer().getPlayerList().getPlayer(gone);
                if (player != null) {
                    ChunkPos plot = sub.getPlot().plotPos;
                    long plotCoordinate = ChunkPos.asLong(plot.x - this.container.getOrigin().x, plot.z - this.container.getOrigin().y);
                    VeilPacketManager.player(player).sendPacket(new ClientboundCustomPayloadPacket(new ClientboundStopTrackingSubLevelPacket(plotCoordinate)));
                }
            }
            sub.getTrackingPlayers().clear();
            sub.getTrackingPlayers().addAll(players);
        }
        for (SubLevelTrackingPlugin plugin : this.plugins) {
            if (plugin.neededPlayers().iterator().hasNext()) plugin.sendTrackingData(this.interpolationTick);
        }
    }
}
