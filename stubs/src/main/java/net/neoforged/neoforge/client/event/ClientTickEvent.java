// Stand-in for NeoForge: net.neoforged.neoforge.client.event.ClientTickEvent.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted around each client tick. */
public abstract class ClientTickEvent extends Event {
    /**
     * There is only Post here; NeoForge also posts Pre.
     */
    public static class Post extends ClientTickEvent {
    }
}
