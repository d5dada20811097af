// Stand-in for Create: com.simibubi.create.CreateClient.
package com.simibubi.create;

import com.simibubi.create.content.redstone.link.LinkRenderer;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphVisualizer;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsClient;
import com.simibubi.create.foundation.model.ModelSwapper;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Create's client-side state, and its client tick: the railway, and the outlines of the redstone link looked at. */
public class CreateClient {
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();
    public static final ModelSwapper MODEL_SWAPPER = new ModelSwapper();
    public static final ValueSettingsClient VALUE_SETTINGS_HANDLER = new ValueSettingsClient();
    private static int syncedVersion;

    /** Create's client entry: its state ticks with the client. */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            railwayTick();
            LinkRenderer.tick();
        });
    }

    /**
     * The client's railway takes the track graphs, signal groups and trains the server sent (the
     * server runs in this process, so what it sends are its own), and counts a change when the
     * server's railway changed; then, while the player holds a signal, each graph's signal groups
     * are outlined.
     */
    private static void railwayTick() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Copying the server's maps makes the client share the server's graph, group and train
            // objects; Create fills the client's railway from packets the server sends.
            RAILWAYS.trackNetworks.clear();
            RAILWAYS.trackNetworks.putAll(Create.RAILWAYS.trackNetworks);
            RAILWAYS.signalEdgeGroups.clear();
            RAILWAYS.signalEdgeGroups.putAll(Create.RAILWAYS.signalEdgeGroups);
            RAILWAYS.trains.clear();
            RAILWAYS.trains.putAll(Create.RAILWAYS.trains);
            if (syncedVersion != (syncedVersion = Create.RAILWAYS.getVersion()))
                RAILWAYS.markTracksDirty();
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !AllBlocks.TRACK_SIGNAL.isIn(mc.player.getMainHandItem()))
            return;
        for (TrackGraph graph : RAILWAYS.trackNetworks.values())
            TrackGraphVisualizer.visualiseSignalEdgeGroups(graph);
    }
}
