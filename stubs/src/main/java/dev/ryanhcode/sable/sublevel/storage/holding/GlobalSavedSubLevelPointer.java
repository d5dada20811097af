// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer, where a stored sub-level sits: its chunk and its place in that chunk's storage.
package dev.ryanhcode.sable.sublevel.storage.holding;

import net.minecraft.world.level.ChunkPos;

public record GlobalSavedSubLevelPointer(ChunkPos chunkPos, short storageIndex, short subLevelIndex) {
    /** The place inside one chunk's storage. */
    public record Local(short storageIndex, short subLevelIndex) {
    }

    public Local local() {
        return new Local(this.storageIndex, this.subLevelIndex);
    }
}
