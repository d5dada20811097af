// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer, the sub-levels a client was sent.
package dev.ryanhcode.sable.api.sublevel;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevelContainer extends SubLevelContainer {
    /** Counts the interpolation ticks of the sub-level poses received. */
    public static class Interpolation {
        private int tickPointer;

        public int getTickPointer() {
            return this.tickPointer;
        }

        void advance() {
            this.tickPointer++;
        }
    }

    private final ClientLevel level;
    private final Interpolation interpolation = new Interpolation();

    public ClientSubLevelContainer(ClientLevel level) {
        this.level = level;
    }

    @Override
    public ClientLevel getLevel() {
        return this.level;
    }

    public Interpolation getInterpolation() {
        return this.interpolation;
    }

    /** One client tick: the interpolation moves on, each sub-level's last pose catches up, the observers run. */
    public void tick() {
        this.interpolation.advance();
        this.getAllSubLevels().forEach(s -> s.updateLastPose());
        this.tickObservers();
    }
}
