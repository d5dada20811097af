// Stand-in for NeoForge: net.neoforged.neoforge.event.tick.LevelTickEvent.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Posted around each tick of one level. */
public abstract class LevelTickEvent extends Event {
    private final Level level;

    /**
     * Only the level here; NeoForge's level tick event also takes a BooleanSupplier behind
     * hasTime.
     */
    protected LevelTickEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Pre extends LevelTickEvent {
        public Pre(Level level) {
            super(level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(Level level) {
            super(level);
        }
    }
}
