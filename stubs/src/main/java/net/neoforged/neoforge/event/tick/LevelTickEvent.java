// Stand-in for NeoForge: net.neoforged.neoforge.event.tick.LevelTickEvent.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
