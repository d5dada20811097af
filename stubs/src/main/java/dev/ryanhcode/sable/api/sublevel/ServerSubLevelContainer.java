// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer, the server's sub-levels with their physics, tracking and storage.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.harvester.HarvesterTicker;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class ServerSubLevelContainer extends SubLevelContainer {
    /** How far below an entity's feet a sub-level's block still holds it. */
    private static final double FOOT_REACH = 1.0E-3;

    private final ServerLevel level;
    private final SubLevelPhysicsSystem physicsSystem;
    private final SubLevelTrackingSystem trackingSystem;
    private final SubLevelHoldingChunkMap holdingChunkMap;
    private final SubLevelHeatMapManager heatMapManager;
    private final Map<ServerSubLevel, Set<SubLevelLoadingTicket<?>>> forceLoadTickets = new HashMap<>();

    public ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
        this.physicsSystem = new SubLevelPhysicsSystem(this);
        this.trackingSystem = new SubLevelTrackingSystem(this);
        this.holdingChunkMap = new SubLevelHoldingChunkMap(this);
        this.heatMapManager = new SubLevelHeatMapManager(this);
    }

    @Override
    public ServerLevel getLevel() {
        return this.level;
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return this.physicsSystem;
    }

    public SubLevelTrackingSystem trackingSystem() {
        return this.trackingSystem;
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return this.holdingChunkMap;
    }

    public SubLevelHeatMapManager getHeatMapManager() {
        return this.heatMapManager;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        return (List<ServerSubLevel>) super.getAllSubLevels();
    }

    @Nullable
    @Override
    public ServerSubLevel getSubLevel(UUID id) {
        return (ServerSubLevel) super.getSubLevel(id);
    }

    /** A new, empty sub-level in the first free plot, with the given pose. */
    @Nullable
    public ServerSubLevel allocateNewSubLevel(Pose3dc pose) {
        return this.allocateSubLevel(UUID.randomUUID(), -1, -1, pose);
    }

    /** A new sub-level with the given id, in grid slot x, z (or the first free one when that is taken or negative). */
    @Nullable
    public ServerSubLevel allocateSubLevel(UUID id, int x, int z, Pose3dc pose) {
        int side = 1 << this.getLogSideLength();
        boolean wanted = x >= 0 && z >= 0 && x < side && z < side && this.getSubLevel(x, z) == null;
        int index = wanted ? this.getIndex(x, z) : this.firstFreeIndex();
        if (index < 0) return null;
        int slotX = index >> this.getLogSideLength(), slotZ = index & ((1 << this.getLogSideLength()) - 1);
        ServerLevelPlot plot = new ServerLevelPlot(this, new ChunkPos(slotX + this.getOrigin().x, slotZ + this.getOrigin().y), this.getLogPlotSize());
        ServerSubLevel subLevel = new ServerSubLevel(this.level, id, plot, pose);
        this.addSubLevel(subLevel);
        return subLevel;
    }

    /** Takes the sub-level out; a removed (not unloaded) sub-level's plot is emptied too. */
    @Override
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevel.isRemoved()) return;
        this.forceLoadTickets.remove(subLevel);
        super.removeSubLevel(subLevel, reason);
        if (reason == SubLevelRemovalReason.REMOVED && subLevel instanceof ServerSubLevel server) server.getPlot().destroyAllBlocks();
    }

    public <T> void addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T value) {
        this.forceLoadTickets.computeIfAbsent(subLevel, s -> new LinkedHashSet<>()).add(new SubLevelLoadingTicket<>(type, value));
    }

    public <T> void removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T value) {
        Set<SubLevelLoadingTicket<?>> tickets = this.forceLoadTickets.get(subLevel);
        if (tickets == null) return;
        tickets.remove(new SubLevelLoadingTicket<>(type, value));
        if (tickets.isEmpty()) this.forceLoadTickets.remove(subLevel);
    }

    /** Each force-loaded sub-level with the tickets holding it. */
    public Map<ServerSubLevel, Set<SubLevelLoadingTicket<?>>> collectForceLoadTickets() {
        Map<ServerSubLevel, Set<SubLevelLoadingTicket<?>>> out = new HashMap<>();
        this.forceLoadTickets.forEach((sub, tickets) -> out.put(sub, Set.copyOf(tickets)));
        return out;
    }

    public Set<ServerSubLevel> collectForceLoadedSubLevels() {
        return Set.copyOf(this.forceLoadTickets.keySet());
    }

    /**
     * One server tick: each entity tracks the sub-level it stands on, stored sub-levels that may come back are loaded,
     * sub-levels that lost blocks split or go, the physics ticks, then Create's harvesters riding the sub-levels, then
     * the tracking system, then the observers.
     */
    public void tick() {
        for (Entity entity : this.level.getAllEntities()) entity.sable$setTrackingSubLevel(this.standingOn(entity));
        this.holdingChunkMap.tick();
        this.heatMapManager.tick();
        this.physicsSystem.tick();
        HarvesterTicker.tick(this);
        this.trackingSystem.tick();
        this.tickObservers();
    }

    /**
     * The sub-level whose plot holds a solid block at the world point just below the entity's feet (the one it tracks
     * already, when that still holds it), or null.
     */
    @Nullable
    private ServerSubLevel standingOn(Entity entity) {
        Vector3d below = new Vector3d(entity.getX(), entity.getY() - FOOT_REACH, entity.getZ());
        if (entity.sable$getTrackingSubLevel() instanceof ServerSubLevel tracked && this.holds(tracked, below)) return tracked;
        for (ServerSubLevel sub : this.getAllSubLevels()) {
            if (this.holds(sub, below)) return sub;
        }
        return null;
    }

    /** Whether the world point, taken into the sub-level's plot through its pose, is in a solid block of it. */
    private boolean holds(ServerSubLevel sub, Vector3d world) {
        if (sub.isRemoved() || sub.getLevel() != this.level) return false;
        Vector3d local = sub.logicalPose().transformPositionInverse(world, new Vector3d());
        BlockPos pos = BlockPos.containing(local.x, local.y, local.z);
        return sub.getPlot().getBoundingBox().contains(pos.getX(), pos.getY(), pos.getZ())
                && !this.level.getBlockState(pos).getCollisionShape(this.level, pos).isEmpty();
    }
}
