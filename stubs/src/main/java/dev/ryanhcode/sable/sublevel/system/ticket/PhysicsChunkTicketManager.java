// Stand-in for Sable: dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager, keeps the chunks under moving bodies loaded.
package dev.ryanhcode.sable.sublevel.system.ticket;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.Comparator;
import java.util.UUID;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.joml.Vector3d;

public class PhysicsChunkTicketManager {
    /** Holds a live sub-level's plot, renewed each tick while it lives. */
    private static final TicketType<ChunkPos> PLOT = TicketType.create("sable_plot", Comparator.comparingLong(ChunkPos::toLong), 40);
    /** From a plot's centre chunk to its farthest chunk: half of its 8 chunks. */
    private static final int PLOT_RADIUS = 4;

    public static boolean isChunkLoadedEnough(ServerLevel level, int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }

    /** Whether every chunk the rope's points lie in is loaded. */
    public boolean wouldBeLoaded(Level level, RopePhysicsObject rope) {
        if (!(level instanceof ServerLevel server)) return false;
        for (Vector3d p : rope.getPoints()) {
            if (!isChunkLoadedEnough(server, (int) Math.floor(p.x) >> 4, (int) Math.floor(p.z) >> 4)) return false;
        }
        return true;
    }

    /** Loads the world chunks under every sub-level's box, and holds each plot's chunks. */
    public void update(ServerLevel level, ServerSubLevelContainer container, SubLevelPhysicsSystem physicsSystem, PhysicsPipeline physicsPipeline, double timeStep) {
        DistanceManager distanceManager = level.getChunkSource().getDistanceManager();
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            BoundingBox3dc box = sub.boundingBox();
            int centerX = (int) Math.floor((box.minX() + box.maxX()) / 2) >> 4, centerZ = (int) Math.floor((box.minZ() + box.maxZ()) / 2) >> 4;
            for (int cx = (int) Math.floor(box.minX()) >> 4; cx <= (int) Math.floor(box.maxX()) >> 4; cx++) {
                for (int cz = (int) Math.floor(box.minZ()) >> 4; cz <= (int) Math.floor(box.maxZ()) >> 4; cz++) {
                    this.inhabitChunk(level, distanceManager, sub.getUniqueId(), level.getGameTime(), ChunkPos.asLong(cx, cz), centerX, centerZ);
                }
            }
            ChunkPos plotCenter = sub.getPlot().getCenterChunk();
            this.addTicket(level, plotCenter.x, plotCenter.z);
        }
    }

    /** Loads one world chunk a sub-level lies over. */
    private void inhabitChunk(ServerLevel level, DistanceManager distanceManager, UUID subLevelId, long gameTime, long chunkLong, int centerChunkX, int centerChunkZ) {
        level.getChunk(ChunkPos.getX(chunkLong), ChunkPos.getZ(chunkLong), ChunkStatus.FULL, true);
    }

    /** Loads a plot's centre chunk and holds the plot's chunks around it. */
    private void addTicket(Level level, int chunkX, int chunkZ) {
        level.getChunk(chunkX, chunkZ);
        if (level instanceof ServerLevel server) server.getChunkSource().addRegionTicket(PLOT, new ChunkPos(chunkX, chunkZ), PLOT_RADIUS, new ChunkPos(chunkX, chunkZ));
    }
}
