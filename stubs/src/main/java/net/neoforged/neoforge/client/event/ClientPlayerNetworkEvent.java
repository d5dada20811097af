// Stand-in for NeoForge: net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * LoggingOut carries no player or connection here, unlike NeoForge.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client player leaves a world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
