// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer, the sub-levels a client was sent.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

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

    /**
     * The server's tracking sends a sub-level: one not known yet is added in the same plot; each
     * pose received becomes the current one, the one before it the last, and the plot's block box
     * is the server's.
     */
    public ClientSubLevel receive(UUID id, ChunkPos plotPos, Pose3dc pose, BoundingBox3ic blocks) {
        ClientSubLevel sub = (ClientSubLevel) this.getSubLevel(id);
        if (sub == null) {
            sub = new ClientSubLevel(this.level, id, new LevelPlot(this, plotPos, this.getLogPlotSize()), pose);
            this.addSubLevel(sub);
        }
        sub.updateLastPose();
        sub.logicalPose().set(pose);
        sub.getPlot().clearBounds();
        if (blocks.volume() > 0) {
            sub.getPlot().expandBounds(new BlockPos(blocks.minX(), blocks.minY(), blocks.minZ()));
            sub.getPlot().expandBounds(new BlockPos(blocks.maxX(), blocks.maxY(), blocks.maxZ()));
        }
        return sub;
    }

    /** One client tick: the interpolation moves on and the observers run. */
    public void tick() {
        this.interpolation.advance();
        this.tickObservers();
    }
}
