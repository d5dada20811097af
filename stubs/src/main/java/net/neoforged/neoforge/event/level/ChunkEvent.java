// Stand-in for NeoForge: net.neoforged.neoforge.event.level.ChunkEvent.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
