// Stand-in for NeoForge: net.neoforged.neoforge.client.event.RenderGuiEvent.
package net.neoforged.neoforge.client.event;

public class RenderGuiEvent {
    public static class Post {
    }
}
