// Stand-in for NeoForge: net.neoforged.neoforge.event.level.ExplosionEvent.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    /** Posted on the server as an explosion goes off, before it breaks blocks. */
    public static class Detonate extends ExplosionEvent {
        /**
         * No affected block or entity lists here, unlike NeoForge's Detonate.
         */
        public Detonate(Level level, Explosion explosion) {
            super(level, explosion);
        }
    }
}
