// Stand-in for Minecraft: net.minecraft.world.level.chunk.LevelChunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;

/** A chunk that belongs to a level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    /** A block entity of this chunk bound to its ticker; the level ticks it once a game tick. */
    public class BoundTickingBlockEntity<T extends BlockEntity> {
        private final T blockEntity;
        private final BlockEntityTicker<T> ticker;

        public BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        public void tick() {
            BlockPos pos = blockEntity.getBlockPos();
            // Ticks every time, while Minecraft skips removed block entities, chunks that are not
            // ticking, and block states that the entity's type does not accept.
            ticker.tick(level, pos, getBlockState(pos), blockEntity);
        }
    }
}
