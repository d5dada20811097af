// Stand-in for Sable: dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot, a plot on the server side.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevelPlot extends LevelPlot {
    /** Writes blocks at positions relative to the plot's centre block. */
    public class EmbeddedLevelAccessor {
        public boolean setBlock(BlockPos relative, BlockState state, int flags) {
            BlockPos pos = ServerLevelPlot.this.getCenterBlock().offset(relative);
            boolean changed = ServerLevelPlot.this.level().setBlock(pos, state, flags);
            if (!state.isAir()) ServerLevelPlot.this.expandBounds(pos);
            return changed;
        }
    }

    private final ServerSubLevelContainer container;
    private final EmbeddedLevelAccessor embeddedLevelAccessor = new EmbeddedLevelAccessor();

    public ServerLevelPlot(ServerSubLevelContainer container, ChunkPos plotPos, int logSize) {
        super(container, plotPos, logSize);
        this.container = container;
    }

    private net.minecraft.server.level.ServerLevel level() {
        return this.container.getLevel();
    }

    /** Loads the plot's chunk at pos (empty while nothing was placed there). */
    public PlotChunkHolder newEmptyChunk(ChunkPos pos) {
        return this.loadChunk(pos);
    }

    /** Sets every block of the plot to air, without drops. */
    public void destroyAllBlocks() {
        BoundingBox3ic box = this.getBoundingBox();
        if (box.volume() > 0) {
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
                if (!this.level().getBlockState(pos).isAir()) this.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        this.clearBounds();
    }

    public EmbeddedLevelAccessor getEmbeddedLevelAccessor() {
        return this.embeddedLevelAccessor;
    }
}
