// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.SubLevelContainer, a level's grid of plots and the sub-levels in them.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;
import org.joml.Vector3dc;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    /** A plot is 2^3 = 8 chunks (128 blocks) on a side. */
    private static final int LOG_PLOT_SIZE = 3;
    /** The grid is 2^6 = 64 plots on a side. */
    private static final int LOG_SIDE_LENGTH = 6;
    /** The grid's first plot, far out in the level. */
    private static final int ORIGIN = 1 << 12;

    private final Vector2i origin = new Vector2i(ORIGIN, ORIGIN);
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final SubLevel[] grid = new SubLevel[1 << (2 * LOG_SIDE_LENGTH)];
    private final BitSet occupancy = new BitSet(1 << (2 * LOG_SIDE_LENGTH));
    private final List<SubLevelObserver> observers = new CopyOnWriteArrayList<>();

    /** The container of a level, made on first use; null for a level that is neither a server nor a client level. */
    @Nullable
    public static SubLevelContainer getContainer(Level level) {
        if (level == null) return null;
        SubLevelContainer container;
        synchronized (CONTAINERS) {
            container = CONTAINERS.get(level);
            if (container != null) return container;
            if (level instanceof ServerLevel server) container = new ServerSubLevelContainer(server);
            else if (level instanceof ClientLevel client) container = new ClientSubLevelContainer(client);
            else return null;
            CONTAINERS.put(level, container);
        }
        SableEventPlatform.INSTANCE.fireSubLevelContainerReady(level, container);
        return container;
    }

    @Nullable
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) getContainer((Level) level);
    }

    @Nullable
    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return (ClientSubLevelContainer) getContainer((Level) level);
    }

    public abstract Level getLevel();

    public List<? extends SubLevel> getAllSubLevels() {
        return List.copyOf(this.subLevels.values());
    }

    @Nullable
    public SubLevel getSubLevel(UUID id) {
        return id == null ? null : this.subLevels.get(id);
    }

    /** The sub-level in grid slot x, z (counted from the origin), if any. */
    @Nullable
    public SubLevel getSubLevel(int x, int z) {
        return this.inGrid(x, z) ? this.grid[this.getIndex(x, z)] : null;
    }

    /** The plot holding a chunk, if a sub-level lives there. */
    @Nullable
    public LevelPlot getPlot(ChunkPos chunk) {
        SubLevel sub = this.getSubLevel((chunk.x >> LOG_PLOT_SIZE) - this.origin.x, (chunk.z >> LOG_PLOT_SIZE) - this.origin.y);
        return sub == null ? null : sub.getPlot();
    }

    /** Whether the chunk lies in the plot grid. */
    public boolean inBounds(int chunkX, int chunkZ) {
        return this.inGrid((chunkX >> LOG_PLOT_SIZE) - this.origin.x, (chunkZ >> LOG_PLOT_SIZE) - this.origin.y);
    }

    public boolean inBounds(ChunkPos chunk) {
        return this.inBounds(chunk.x, chunk.z);
    }

    public boolean inBounds(Vector3dc pos) {
        return this.inBounds((int) Math.floor(pos.x()) >> 4, (int) Math.floor(pos.z()) >> 4);
    }

    private boolean inGrid(int x, int z) {
        int side = 1 << LOG_SIDE_LENGTH;
        return x >= 0 && z >= 0 && x < side && z < side;
    }

    /** The grid's first plot (x, and z as y). */
    public Vector2i getOrigin() {
        return this.origin;
    }

    public int getLogPlotSize() {
        return LOG_PLOT_SIZE;
    }

    public int getLogSideLength() {
        return LOG_SIDE_LENGTH;
    }

    public int getIndex(int x, int z) {
        return (x << LOG_SIDE_LENGTH) | z;
    }

    /** Slots reserved by sub-levels, live or stored away. */
    public BitSet getOccupancy() {
        return this.occupancy;
    }

    public void addObserver(SubLevelObserver observer) {
        this.observers.add(observer);
    }

    /** Puts a new sub-level into its grid slot and tells the observers. */
    protected void addSubLevel(SubLevel subLevel) {
        int x = subLevel.getPlot().plotPos.x - this.origin.x, z = subLevel.getPlot().plotPos.z - this.origin.y;
        this.subLevels.put(subLevel.getUniqueId(), subLevel);
        this.grid[this.getIndex(x, z)] = subLevel;
        this.occupancy.set(this.getIndex(x, z));
        for (SubLevelObserver observer : this.observers) observer.onSubLevelAdded(subLevel);
    }

    /** The first slot neither live nor reserved, or -1 when the grid is full. */
    protected int firstFreeIndex() {
        int free = this.occupancy.nextClearBit(0);
        return free < this.grid.length ? free : -1;
    }

    /** Takes the sub-level out; a removal (not an unload) also frees its slot. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (this.subLevels.remove(subLevel.getUniqueId()) == null) return;
        int index = this.getIndex(subLevel.getPlot().plotPos.x - this.origin.x, subLevel.getPlot().plotPos.z - this.origin.y);
        this.grid[index] = null;
        if (reason == SubLevelRemovalReason.REMOVED) this.occupancy.clear(index);
        subLevel.markRemoved();
        for (SubLevelObserver observer : this.observers) observer.onSubLevelRemoved(subLevel, reason);
    }

    /** Lets the observers run their per-tick work. */
    protected void tickObservers() {
        for (SubLevelObserver observer : new ArrayList<>(this.observers)) observer.tick(this);
    }
}
