// Stand-in for NeoForge: net.neoforged.neoforge.event.server.ServerStoppingEvent.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/**
 * Extends Event, not NeoForge's ServerLifecycleEvent.
 */
public class ServerStoppingEvent extends Event {
    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
