package com.rallarel.loconautics.common.sable;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.LinkHolder;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.util.SableNBTUtils;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Moves a Sable sub-level from one dimension to another.
 *
 * <p>The body is serialized together with its plot, the plot is re-potted into a
 * free slot of the destination grid ({@link #firstFreeSlot}) and the serialized
 * body is then loaded into the destination level.
 *
 * <p>IN_FLIGHT holds a body's id only for the duration of {@link #teleport}.
 */
public final class SableTeleportation {
    /**
     * IN_FLIGHT is a plain set touched only by the static methods here. An id is added just before
     * the original body is removed and taken out in a finally block, so it never outlives one
     * teleport call, even when loading throws.
     */
    private SableTeleportation() {}

    private static final Set<UUID> IN_FLIGHT = new HashSet<>();

    /** True while the body is being moved between levels. */
    public static boolean isInFlight(UUID subLevelId) {
        return IN_FLIGHT.contains(subLevelId);
    }

    /** The index of a plot inside its dimension's plot grid. */
    public record PlotSlot(int x, int z) {}

    /**
     * The outcome of {@link #teleport}.
     *
     * @param plotShift       The world translation that re-potting the plot applied
     *                        to the moved body, {@code 0 0 0} when it was not
     *                        re-potted. Already added to the rotation point of {@code moved}.
     * @param lost            The body loaded into neither dimension and no longer exists.
     */
    public record Result(@Nullable ServerSubLevel moved, @Nullable String failure, boolean lost, Vector3dc plotShift) {
        public Result(@Nullable ServerSubLevel moved, @Nullable String failure) {
            this(moved, failure, false, new Vector3d());
        }

        public boolean ok() {
            return failure == null;
        }
    }

    /**
     * What {@link #preflight} determined, so a caller can act before committing.
     *
     * @param slot    The plot slot the body would be re-potted into, {@code null} when it stays in its own level.
     * @param refusal The reason, or {@code null} when the move can go ahead.
     */
    public record Preflight(@Nullable PlotSlot slot, @Nullable String refusal) {
        public boolean ok() {
            return refusal == null;
        }
    }

    /**
     * Writes {@code position} and {@code orient} into the body's logical pose and
     * pushes them into the physics engine's rigid body, clearing its velocity.
     */
    public static void writePose(ServerLevel level, ServerSubLevel sub, Vector3dc position, Quaterniondc orient) {
        Pose3d pose = sub.logicalPose();
        pose.position().set(position);
        pose.orientation().set(orient);
        ServerSubLevelContainer container = (ServerSubLevelContainer) SubLevelContainer.getContainer(level);
        if (container != null) {
            var pipeline = container.physicsSystem().getPipeline();
            pipeline.teleport(sub, pose.position(), pose.orientation());
            pipeline.resetVelocity(sub);
        }
        sub.updateLastPose();
    }

    /**
     * Where the body's plot sits in its level's grid: the plot's absolute position
     * minus the grid origin.
     */
    @Nullable
    public static PlotSlot plotSlot(ServerSubLevel sub) {
        ServerSubLevelContainer container = (ServerSubLevelContainer) SubLevelContainer.getContainer(sub.getLevel());
        if (container == null) {
            return null;
        }
        // The grid origin is a two-component vector, so its y component is the z origin of the
        // grid.
        return new PlotSlot(sub.getPlot().plotPos.x - container.getOrigin().x, sub.getPlot().plotPos.z - container.getOrigin().y);
    }

    /** How far the pose position sits above the bottom of the body's bounding box. */
    public static double baseOffsetY(ServerSubLevel sub) {
        return sub.logicalPose().position().y() - sub.boundingBox().minY();
    }

    /** True when {@code slot} is not taken in {@code destLevel}'s plot grid. */
    public static boolean plotSlotFree(ServerLevel destLevel, PlotSlot slot) {
        ServerSubLevelContainer container = (ServerSubLevelContainer) SubLevelContainer.getContainer(destLevel);
        return container != null && !occupied(container, slot.x(), slot.z());
    }

    private static boolean occupied(ServerSubLevelContainer container, int x, int z) {
        // A slot counts as taken when either a live body sits there or its occupancy bit is set.
        return container.getSubLevel(x, z) != null || container.getOccupancy().get(container.getIndex(x, z));
    }

    /**
     * The first plot slot that is neither live in {@code destLevel}'s grid, nor marked
     * in its occupancy bitset, nor in {@code claimed}.
     */
    @Nullable
    public static PlotSlot firstFreeSlot(ServerLevel destLevel, Set<PlotSlot> claimed) {
        ServerSubLevelContainer container = (ServerSubLevelContainer) SubLevelContainer.getContainer(destLevel);
        if (container == null) {
            return null;
        }
        // The grid is 2^logSideLength plots on a side. With a value of 6 that is 64 by 64, or 4096
        // slots. The scan runs x-major, so the lowest x wins, then the lowest z. It returns null
        // only when every slot is occupied or claimed.
        int side = 1 << container.getLogSideLength();
        for (int x = 0; x < side; x++) {
            for (int z = 0; z < side; z++) {
                PlotSlot slot = new PlotSlot(x, z);
                if (!occupied(container, x, z) && !claimed.contains(slot)) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Rewrites a body tag so that it loads into plot slot {@code to}. The block entity
     * positions in the plot, and the absolute positions they persist, are shifted by
     * the distance between the two plots.
     *
     * @return  {@code null} when the body was re-potted, a reason when it cannot be.
     */
    @Nullable
    public static String repot(CompoundTag tag, ServerLevel srcLevel, ServerLevel destLevel, PlotSlot from, PlotSlot to) {
        ServerSubLevelContainer srcContainer = (ServerSubLevelContainer) SubLevelContainer.getContainer(srcLevel);
        ServerSubLevelContainer destContainer = (ServerSubLevelContainer) SubLevelContainer.getContainer(destLevel);
        if (srcContainer == null || destContainer == null) {
            return "one of the two levels has no sub level container";
        }
        return repotPlot(tag, srcContainer, destContainer, from, to);
    }

    /**
     * How far in world space re-potting the body moves it, the value added to its
     * rotation point. The coordinates are absolute (plot index plus grid origin).
     */
    public static Vector3d plotShift(ServerLevel srcLevel, ServerLevel destLevel, PlotSlot from, PlotSlot to) {
        ServerSubLevelContainer srcContainer = (ServerSubLevelContainer) SubLevelContainer.getContainer(srcLevel);
        ServerSubLevelContainer destContainer = (ServerSubLevelContainer) SubLevelContainer.getContainer(destLevel);
        if (srcContainer == null || destContainer == null) {
            return new Vector3d();
        }
        // The +4 turns a count of chunks into blocks, since 16 = 2^4. With a log plot size of 3,
        // one plot step is 8 chunks, or 128 blocks.
        int logBlockSize = destContainer.getLogPlotSize() + 4;
        // The plot indices are widened to long before the shift, and the step is then carried as a
        // double.
        double dx = ((long) (to.x() + destContainer.getOrigin().x) - (from.x() + srcContainer.getOrigin().x)) << logBlockSize;
        double dz = ((long) (to.z() + destContainer.getOrigin().y) - (from.z() + srcContainer.getOrigin().y)) << logBlockSize;
        return new Vector3d(dx, 0, dz);
    }

    /**
     * Refuses a move between two levels whose plot grids use different plot sizes.
     *
     * @return  {@code null} when the two sizes agree, a reason when they do not.
     */
    @Nullable
    private static String gridMismatch(ServerSubLevelContainer srcContainer, ServerSubLevelContainer destContainer) {
        if (srcContainer.getLogPlotSize() != destContainer.getLogPlotSize()) {
            return "the two dimensions lay their plot grids out at different sizes";
        }
        return null;
    }

    @Nullable
    private static String repotPlot(CompoundTag tag, ServerSubLevelContainer srcContainer, ServerSubLevelContainer destContainer, PlotSlot from, PlotSlot to) {
        String mismatch = gridMismatch(srcContainer, destContainer);
        if (mismatch != null) {
            return mismatch;
        }

        // plot_x and plot_z are rewritten even when the absolute plot does not change and the
        // early return below skips all block shifting.
        CompoundTag plot = tag.getCompound("plot");
        plot.putInt("plot_x", to.x());
        plot.putInt("plot_z", to.z());

        // Compare absolute plot coordinates, since the two grids can have different origins.
        int fromX = from.x() + srcContainer.getOrigin().x;
        int fromZ = from.z() + srcContainer.getOrigin().y;
        int toX = to.x() + destContainer.getOrigin().x;
        int toZ = to.z() + destContainer.getOrigin().y;
        if (fromX == toX && fromZ == toZ) {
            return null;
        }
        int logBlockSize = destContainer.getLogPlotSize() + 4;
        // dx and dz are in blocks. Moving from absolute plot x 2 to 5 with 128-block plots gives
        // dx = 384.
        int dx = (toX - fromX) << logBlockSize;
        int dz = (toZ - fromZ) << logBlockSize;
        CompoundTag chunks = plot.getCompound("chunks");
        for (String chunkKey : chunks.getAllKeys()) {
            ListTag blockEntities = chunks.getCompound(chunkKey).getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag be = blockEntities.getCompound(i);
                // Only x and z change. Re-potting keeps the height, so y stays as stored.
                be.putInt("x", be.getInt("x") + dx);
                be.putInt("z", be.getInt("z") + dz);
                shiftAbsolutePositions(be, dx, dz);
            }
        }
        return null;
    }

    /**
     * Block entity fields that hold an absolute world position as an int array and
     * are shifted along with the plot. Keys not listed here are left untouched.
     */
    private static final List<String> ABSOLUTE_POS_KEYS = List.of(
        "Source",
        "Controller",
        "LastKnownPos",
        "EnginePos",
        "Breaking",
        "MirrorParent"
    );

    /**
     * Every listed key is optional. shiftPos skips a key that is missing or is not a three-int
     * array.
     */
    private static void shiftAbsolutePositions(CompoundTag be, int dx, int dz) {
        for (String key : ABSOLUTE_POS_KEYS) {
            shiftPos(be, key, dx, dz);
        }
        // Each mirror child stores its own absolute position
        ListTag mirrorChildren = be.getList("MirrorChildren", Tag.TAG_COMPOUND);
        for (int i = 0; i < mirrorChildren.size(); i++) {
            shiftPos(mirrorChildren.getCompound(i), "Pos", dx, dz);
        }
        // Network id is a block position packed into a long
        if (be.contains("Network", Tag.TAG_COMPOUND)) {
            CompoundTag network = be.getCompound("Network");
            // The id is unpacked into a BlockPos, shifted in x and z only, and packed back. Its y
            // is left as it was.
            network.putLong("Id", BlockPos.of(network.getLong("Id")).offset(dx, 0, dz).asLong());
        }
    }

    /** Shifts one serialized position, leaving it alone when it holds no usable position. */
    private static void shiftPos(CompoundTag tag, String key, int dx, int dz) {
        if (!tag.contains(key, Tag.TAG_INT_ARRAY)) {
            return;
        }
        int[] pos = tag.getIntArray(key);
        if (pos.length != 3) {
            return;
        }
        pos[0] += dx;
        pos[2] += dz;
        tag.putIntArray(key, pos);
    }

    /**
     * What must hold before a body leaves: that it is live, that both levels have a
     * sub level container, that the slot the body is re-potted into is free, that the
     * plot sizes agree and that the body fits the destination's build height.
     */
    public static Preflight preflight(ServerSubLevel sub, ServerLevel destLevel, @Nullable PlotSlot targetSlot) {
        ServerLevel srcLevel = sub.getLevel();
        // The checks run from cheapest to most expensive. A move within one level returns a null
        // slot, which tells teleport not to re-pot.
        if (sub.isRemoved()) {
            return new Preflight(null, "body " + sub.getUniqueId() + " is not live");
        }
        ServerSubLevelContainer srcContainer = (ServerSubLevelContainer) SubLevelContainer.getContainer(srcLevel);
        ServerSubLevelContainer destContainer = (ServerSubLevelContainer) SubLevelContainer.getContainer(destLevel);
        if (srcContainer == null || destContainer == null) {
            return new Preflight(null, "one of the two levels has no sub level container");
        }
        if (destLevel == srcLevel) {
            return new Preflight(null, null);
        }

        PlotSlot fromSlot = plotSlot(sub);
        if (fromSlot == null) {
            return new Preflight(null, "body " + sub.getUniqueId() + " has no plot slot");
        }
        if (targetSlot == null) {
            // Keep the body's own slot when it is free in the destination, else take the first free one.
            targetSlot = plotSlotFree(destLevel, fromSlot) ? fromSlot : firstFreeSlot(destLevel, Set.of());
        }
        if (targetSlot == null) {
            return new Preflight(null, "no free plot left in " + destLevel.dimension().location());
        }
        // This also re-checks a slot the caller chose explicitly.
        if (!plotSlotFree(destLevel, targetSlot)) {
            return new Preflight(null, "plot " + targetSlot.x() + ", " + targetSlot.z() + " is taken in " + destLevel.dimension().location());
        }

        String mismatch = gridMismatch(srcContainer, destContainer);
        if (mismatch != null) {
            return new Preflight(null, mismatch);
        }

        // A build taller than the destination is refused before anything is serialized.
        int delta = srcLevel.getMinSection() - destLevel.getMinSection();
        if (delta != 0) {
            for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                LevelChunk chunk = holder.getChunk();
                for (int idx = 0; idx < chunk.getSectionsCount(); idx++) {
                    // Only non-air sections of loaded chunks are checked here. rebaseSections
                    // later checks every serialized section, so it can still refuse.
                    if (!chunk.getSection(idx).hasOnlyAir() && !fitsHeight(idx + delta, destLevel)) {
                        return new Preflight(null, tooTall(destLevel));
                    }
                }
            }
        }
        return new Preflight(targetSlot, null);
    }

    /**
     * Moves a body to {@code destLevel} at the given pose.
     *
     * <p>Anything that can be refused is checked before the original is removed, so a
     * refusal leaves the body where it was. Glue, riders and the physics staff lock are
     * carried over to the moved body. When the destination will not load the body, it
     * is put back into the source level.
     */
    public static Result teleport(ServerSubLevel sub, ServerLevel destLevel, Vector3dc position, Quaterniondc orient) {
        return teleport(sub, destLevel, position, orient, null);
    }

    /**
     * @param explicitSlot {@code plot_x, plot_z} to re-pot the body into,
     *                     {@code null} to let one be chosen.
     */
    public static Result teleport(ServerSubLevel sub, ServerLevel destLevel, Vector3dc position, Quaterniondc orient,
                                  @Nullable PlotSlot explicitSlot) {
        Preflight checked = preflight(sub, destLevel, explicitSlot);
        if (!checked.ok()) {
            return new Result(null, checked.refusal());
        }
        ServerLevel srcLevel = sub.getLevel();
        ServerSubLevelContainer srcContainer = (ServerSubLevelContainer) SubLevelContainer.getContainer(srcLevel);
        ServerSubLevelContainer destContainer = (ServerSubLevelContainer) SubLevelContainer.getContainer(destLevel);
        PlotSlot fromSlot = plotSlot(sub);
        PlotSlot targetSlot = checked.slot();
        // Load the destination chunk at the target position.
        destLevel.getChunk(net.minecraft.core.BlockPos.containing(position.x(), position.y(), position.z()));

        UUID subLevelId = sub.getUniqueId();
        // The staff lock, the riders and the glue are captured while the original still exists.
        // SubLevelGlue.take strips the glue from the body, so every refusal from here on must put
        // it back before returning.
        boolean staffLocked = PhysicsStaffServerHandler.get(srcLevel).isLocked(sub);
        SubLevelPassengers.Snapshot riders = SubLevelPassengers.capture(srcLevel, sub);
        List<SubLevelGlue.Strip> glue = SubLevelGlue.take(sub);

        // Serialize the body; the original pose and plot are kept for a rollback.
        SubLevelData data = SubLevelSerializer.toData(sub, List.of());
        CompoundTag tag = data.fullTag();
        // rebaseSections and repotPlot rewrite the plot in place. These copies are taken before
        // either one runs, so restoring keepPlot undoes both the section shift and the re-potting.
        CompoundTag keepPose = tag.getCompound("pose").copy();
        CompoundTag keepPlot = tag.getCompound("plot").copy();

        // Move the section indices to the destination's build height; refused if they do not fit.
        String tooTall = rebaseSections(tag, srcLevel, destLevel);
        if (tooTall != null) {
            SubLevelGlue.put(sub, glue);
            return new Result(null, tooTall);
        }

        if (targetSlot != null) {
            String badPlot = repotPlot(tag, srcContainer, destContainer, fromSlot, targetSlot);
            if (badPlot != null) {
                SubLevelGlue.put(sub, glue);
                return new Result(null, badPlot);
            }
        }

        // The pose the body is loaded with in the destination.
        Pose3d target = new Pose3d(sub.logicalPose());
        target.position().set(position);
        target.orientation().set(orient);
        // Re-potting moves the blocks by the plot step, so the rotation point moves with them.
        Vector3d plotDelta = targetSlot == null ? new Vector3d() : plotShift(srcLevel, destLevel, fromSlot, targetSlot);
        // plotDelta is zero when the body stays in its own level.
        target.rotationPoint().add(plotDelta);
        tag.put("pose", SableNBTUtils.writePose3d(target));
        // The body arrives with no stored motion.
        tag.remove("linear_velocity");
        tag.remove("angular_velocity");

        IN_FLIGHT.add(subLevelId);
        ServerSubLevel moved;
        try {
            // Release links before the body is removed.
            List<BlockEntity> oldBlockEntities = SubLevelBlocks.blockEntities(sub);
            for (BlockEntity be : oldBlockEntities) {
                if (be instanceof LinkHolder holder) {
                    holder.releaseLinks();
                }
            }
            srcContainer.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
            // Mark the old block entities removed so they stop ticking.
            for (BlockEntity be : oldBlockEntities) {
                if (!be.isRemoved()) {
                    be.setRemoved();
                }
            }

            // A null result sends the body back to the source level. Only a second null counts as
            // lost.
            moved = (ServerSubLevel) SubLevelSerializer.fullyLoad(destLevel, data);

            if (moved == null) {
                // Roll back into the source level with the original pose and plot;
                // only if both levels refuse it is the body lost.
                tag.put("pose", keepPose);
                tag.put("plot", keepPlot);
                // The velocities stay stripped, so the restored body also loads at rest.
                moved = (ServerSubLevel) SubLevelSerializer.fullyLoad(srcLevel, data);
                if (moved == null) {
                    LoconauticsConstants.LOGGER.error("[teleport] lost body {}, it loaded into neither {} nor {}",
                            subLevelId, destLevel.dimension().location(), srcLevel.dimension().location());
                    return new Result(null, "body " + subLevelId + " would not load into "
                            + destLevel.dimension().location() + " and could not be put back", true, new Vector3d());
                }
                // Glue, riders and the staff lock go back onto the reloaded body just as on
                // success.
                SubLevelGlue.put(moved, glue);
                // Put the riders back on the restored body
                SubLevelPassengers.restore(srcLevel, moved, riders);
                relockStaff(srcLevel, subLevelId, staffLocked);
                return new Result(null, "body " + subLevelId + " would not load into "
                        + destLevel.dimension().location() + ", it is back in " + srcLevel.dimension().location());
            }
        } finally {
            IN_FLIGHT.remove(subLevelId);
        }
        // A null slot is logged as -1.
        LoconauticsConstants.LOGGER.info(
            "[twinload] teleport body={} slot={},{} to {},{} pose={},{} rotationPoint={},{} worldBounds x {}..{} z {}..{}",
            subLevelId,
            fromSlot == null ? -1 : fromSlot.x(), fromSlot == null ? -1 : fromSlot.z(),
            targetSlot == null ? -1 : targetSlot.x(), targetSlot == null ? -1 : targetSlot.z(),
            (int) moved.logicalPose().position().x(), (int) moved.logicalPose().position().z(),
            (int) moved.logicalPose().rotationPoint().x(), (int) moved.logicalPose().rotationPoint().z(),
            (int) moved.boundingBox().minX(), (int) moved.boundingBox().maxX(),
            (int) moved.boundingBox().minZ(), (int) moved.boundingBox().maxZ());
        SubLevelGlue.put(moved, glue);
        SubLevelPassengers.restore(destLevel, moved, riders);
        relockStaff(destLevel, subLevelId, staffLocked);
        // plotDelta is returned so a caller can shift anything it positioned relative to the old
        // plot by the same amount.
        return new Result(moved, null, false, plotDelta);
    }

    /** Restores the physics staff lock on the moved body, keyed by its uuid. */
    private static void relockStaff(ServerLevel level, UUID subLevelId, boolean staffLocked) {
        // toggleLock flips the state, so it is called only when the old body was locked.
        if (staffLocked) {
            PhysicsStaffServerHandler.get(level).toggleLock(subLevelId);
        }
    }

    /**
     * Shifts every serialized section index by the difference between the two levels'
     * minimum sections and drops the chunks' heightmaps.
     *
     * @return  {@code null} when the sections fit, a reason when one would land outside
     *          the destination's build height.
     */
    @Nullable
    public static String rebaseSections(CompoundTag tag, ServerLevel srcLevel, ServerLevel destLevel) {
        int delta = srcLevel.getMinSection() - destLevel.getMinSection();
        // Equal minimum sections leave the tag, including its heightmaps, untouched.
        if (delta == 0) {
            return null;
        }
        CompoundTag chunks = tag.getCompound("plot").getCompound("chunks");
        for (String chunkKey : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(chunkKey);
            CompoundTag sections = chunkTag.getCompound("sections");
            // The sections are built into a fresh compound instead of being renamed in place.
            // Otherwise a shifted key could land on one not yet moved: with delta 4, "0" would
            // overwrite "4" before "4" was moved.
            CompoundTag shifted = new CompoundTag();
            for (String sectionKey : sections.getAllKeys()) {
                // Section keys must be decimal integers, or parseInt throws.
                int moved = Integer.parseInt(sectionKey) + delta;
                if (!fitsHeight(moved, destLevel)) {
                    return tooTall(destLevel);
                }
                shifted.put(String.valueOf(moved), sections.getCompound(sectionKey));
            }
            chunkTag.put("sections", shifted);
            // The heightmaps were computed for the old section layout, so they are dropped rather
            // than carried over.
            chunkTag.remove("heightmaps");
        }
        return null;
    }

    private static boolean fitsHeight(int sectionIndex, ServerLevel destLevel) {
        // The index is relative to the destination's minimum section, so valid values are 0
        // through getSectionsCount() - 1.
        return sectionIndex >= 0 && sectionIndex < destLevel.getSectionsCount();
    }

    private static String tooTall(ServerLevel destLevel) {
        return "the body does not fit the build height of " + destLevel.dimension().location();
    }

}
