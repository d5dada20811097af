// Stand-in for Sable: dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot, a plot on the server side.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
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

    /** A chunk newly held by the plot goes into the physics scene as part of the sub-level's body. */
    @Override
    protected PlotChunkHolder loadChunk(ChunkPos pos) {
        int held = this.getLoadedChunks().size();
        PlotChunkHolder holder = super.loadChunk(pos);
        if (this.getLoadedChunks().size() > held && this.getSubLevel() instanceof ServerSubLevel body
                && this.container.physicsSystem().getPipeline() instanceof RapierPhysicsPipeline scene) {
            LevelChunk chunk = holder.getChunk();
            for (int i = 0; i < chunk.getSections().length; i++) {
                LevelChunkSection section = chunk.getSections()[i];
                if (section != null && !section.hasOnlyAir()) {
                    scene.handleChunkSectionAddition(section, pos.x, chunk.getSectionYFromSectionIndex(i), pos.z, false, Rapier3D.getID(body));
                }
            }
        }
        return holder;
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

    /**
     * Takes every block of the plot out of the level as its chunks unload: each block entity unloads (onChunkUnloaded,
     * then setRemoved) and the blocks go with no block's removal, placing or neighbour update.
     */
    public void unloadAllBlocks() {
        BoundingBox3ic box = this.getBoundingBox();
        if (box.volume() > 0) {
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
                LevelChunk chunk = this.level().getChunkAt(pos);
                BlockEntity blockEntity = chunk.getBlockEntities().remove(pos);
                if (blockEntity != null) {
                    blockEntity.onChunkUnloaded();
                    blockEntity.setRemoved();
                }
                chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
            }
        }
        this.clearBounds();
    }

    public EmbeddedLevelAccessor getEmbeddedLevelAccessor() {
        return this.embeddedLevelAccessor;
    }
}
