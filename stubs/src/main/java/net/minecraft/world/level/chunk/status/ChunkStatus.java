// Stand-in for Minecraft: net.minecraft.world.level.chunk.status.ChunkStatus.
package net.minecraft.world.level.chunk.status;

/** How far a chunk has been generated. */
public class ChunkStatus {
    /**
     * Only these two statuses exist, unlike Minecraft's full list of generation steps.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
