// Stand-in for NeoForge: net.neoforged.neoforge.client.event.InputEvent.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
}
