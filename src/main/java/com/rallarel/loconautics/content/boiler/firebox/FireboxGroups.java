package com.rallarel.loconautics.content.boiler.firebox;

import com.rallarel.loconautics.client.connected.ConnectionBounds;
import com.rallarel.loconautics.content.boiler.BoilerTags;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for firebox groups. A group has one controller, which has EXTENSION false, and
 * extensions whose block entity stores the controller's position.
 */
public final class FireboxGroups {
    /** Connection bounds used for firebox groups. */
    public static final ConnectionBounds BOUNDS = ConnectionBounds.FLAT_3X3;

    /** Largest number of fireboxes a group may hold. */
    public static final int MAX_RUN = 3;

    private FireboxGroups() {
    }

    public static boolean isFirebox(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).is(BoilerTags.BOILER_FIREBOX);
    }

    /**
     * The controller of the group {@code pos} belongs to.
     *
     * <p>A controller answers with its own position. An extension's stored link is only trusted
     * if it names a nearby firebox that is itself not an extension; otherwise there is none.
     */
    public static @Nullable BlockPos controllerOf(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(BoilerTags.BOILER_FIREBOX)) return null;
        // A non-extension is its own controller. The position is made immutable so a mutable
        // position the caller passed in is never handed back.
        if (!state.getValue(FireboxBlock.EXTENSION)) return pos.immutable();
        if (!(level.getBlockEntity(pos) instanceof FireboxBlockEntity be)) return null;
        BlockPos owner = be.getControllerPos();
        // A link more than MAX_RUN away on any axis is treated as stale.
        if (owner == null || !near(pos, owner)) return null;
        BlockState ownerState = level.getBlockState(owner);
        if (!ownerState.is(BoilerTags.BOILER_FIREBOX)) return null; // controller destroyed first
        // An owner that is itself an extension is rejected rather than followed, so links never
        // chain.
        return ownerState.getValue(FireboxBlock.EXTENSION) ? null : owner;
    }

    /**
     * The position this member is rendered from.
     *
     * <p>That is the {@linkplain #controllerOf controller} when one exists. Otherwise, if the
     * member still stores an owner, it is the lowest-positioned member of the connected blocks
     * claiming that same owner, so every member of such a group agrees on one anchor.
     */
    public static @Nullable BlockPos renderAnchor(BlockGetter level, BlockPos pos) {
        BlockPos controller = controllerOf(level, pos);
        if (controller != null) return controller;
        // This skips the controller check, so members of a group whose controller is gone can
        // still agree on one anchor.
        BlockPos owner = storedOwner(level, pos);
        if (owner == null) return null;
        BlockPos anchor = null;
        for (BlockPos member : component(level, pos, owner)) {
            // Any start inside one island finds the same set, so the lowest packed long gives
            // every member the same anchor.
            if (anchor == null || member.asLong() < anchor.asLong()) anchor = member;
        }
        return anchor;
    }

    /**
     * The owner a member <em>stores</em>, without the check {@link #controllerOf} makes that the
     * owner is still a controller. A controller answers with its own position.
     */
    public static @Nullable BlockPos storedOwner(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(BoilerTags.BOILER_FIREBOX)) return null;
        if (!state.getValue(FireboxBlock.EXTENSION)) return pos.immutable();
        if (!(level.getBlockEntity(pos) instanceof FireboxBlockEntity be)) return null;
        BlockPos owner = be.getControllerPos();
        return owner != null && near(pos, owner) ? owner : null;
    }

    /** A controller must sit within a run's reach, or it cannot own the member naming it. */
    private static boolean near(BlockPos pos, BlockPos owner) {
        // The check is per axis, so the reach is a cube: an owner 3 blocks off on x passes and one
        // 4 blocks off fails.
        return Math.abs(owner.getX() - pos.getX()) <= MAX_RUN
                && Math.abs(owner.getY() - pos.getY()) <= MAX_RUN
                && Math.abs(owner.getZ() - pos.getZ()) <= MAX_RUN;
    }

    /**
     * Every firebox sharing this controller's body, controller included.
     *
     * <p>Flood fill rather than coordinate arithmetic: membership is whatever claims
     * {@code controllerPos}, which is exactly the relationship {@link #adopt} writes.
     */
    public static Set<BlockPos> members(BlockGetter level, BlockPos controller) {
        return component(level, controller, controller);
    }

    /**
     * The fireboxes horizontally connected to {@code start} that store {@code owner},
     * {@code start} included.
     */
    public static Set<BlockPos> component(BlockGetter level, BlockPos start, BlockPos owner) {
        Set<BlockPos> found = new LinkedHashSet<>();
        Deque<BlockPos> pending = new ArrayDeque<>();
        // The start is always included, even if it does not itself store the owner.
        found.add(start.immutable());
        pending.add(start.immutable());
        while (!pending.isEmpty()) {
            BlockPos current = pending.poll();
            // Flood filled, so the group can be of any horizontal shape.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos next = current.relative(dir);
                // A position enters found before it is queued, so each is visited once and the
                // fill ends.
                if (found.contains(next)) continue;
                // Only horizontal neighbours are tried, so stacked fireboxes never join. A null
                // stored owner never equals the owner.
                if (!owner.equals(storedOwner(level, next))) continue;
                found.add(next.immutable());
                pending.add(next.immutable());
            }
        }
        return found;
    }

    /**
     * Rebuilds a group's roles after the member at {@code removed} left.
     *
     * <p>Removing a member can part the group rather than shrink it. Every neighbour of the
     * removed position that still names the controller but is no longer reachable through the
     * remaining group is promoted to the controller of its own island. Without the reachability
     * check a member that stayed in the group would be promoted too, leaving two controllers
     * claiming one group.
     */
    public static void reseat(Level level, BlockPos controller, BlockPos removed) {
        // This is computed once, before any promotion. Neighbours inside it keep their controller.
        Set<BlockPos> kept = members(level, controller);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            promoteIfOrphaned(level, controller, removed.relative(dir), kept);
        }
        rerender(level, controller);
    }

    /** Promotes {@code pos} to a controller if it was cut off from {@code owner}'s group. */
    public static void promoteIfOrphaned(Level level, BlockPos owner, BlockPos pos, Set<BlockPos> kept) {
        // Once one neighbour is promoted, its island re-points to it. A later neighbour in that
        // island then fails the owner check and is not promoted again.
        if (kept.contains(pos)) return;
        if (!owner.equals(storedOwner(level, pos))) return;
        // The island this orphan now heads.
        Set<BlockPos> island = component(level, pos, owner);
        level.setBlock(pos, level.getBlockState(pos).setValue(FireboxBlock.EXTENSION, false), Block.UPDATE_ALL);
        adopt(level, pos, island);
        if (level.getBlockEntity(pos) instanceof FireboxBlockEntity be) be.onBecameController();
    }

    /**
     * Moves the controller forward along its facing, one member at a time, until the member
     * ahead is no longer part of the group, carrying the controller's data with it.
     */
    public static void freeDoor(Level level, BlockPos controller) {
        Set<BlockPos> group = members(level, controller);
        BlockPos current = controller;
        // Each step moves one block, so the number of steps is capped by the group's size.
        for (int step = 0; step < group.size(); step++) {
            BlockState state = level.getBlockState(current);
            if (!state.is(BoilerTags.BOILER_FIREBOX)) return;
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            BlockPos ahead = current.relative(facing);
            // The snapshot taken before any move decides membership. The walk stops at the group's
            // edge.
            if (!group.contains(ahead)) return;
            // Data first: it lives in a block entity, which a state swap does not carry over.
            if (level.getBlockEntity(current) instanceof FireboxBlockEntity old) {
                FireboxBlockEntity.transferControllerData(old, level, current, ahead, facing);
            }
            BlockState promoted = level.getBlockState(ahead)
                    .setValue(FireboxBlock.EXTENSION, false)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            level.setBlock(ahead, promoted, Block.UPDATE_ALL);
            // The group still holds the previous controller. adopt therefore demotes it to an
            // unlit extension naming ahead.
            adopt(level, ahead, group);
            if (level.getBlockEntity(ahead) instanceof FireboxBlockEntity be) {
                be.onBecameController();
            }
            current = ahead;
        }
    }

    /**
     * Whether the group plus {@code extra} stays within {@link #MAX_RUN} blocks and forms one
     * straight line on a single level.
     */
    public static boolean canAbsorb(BlockGetter level, BlockPos controller, Collection<BlockPos> extra) {
        // The set drops extras that are already members, so only distinct positions count.
        Set<BlockPos> combined = new HashSet<>(members(level, controller));
        for (BlockPos pos : extra) combined.add(pos.immutable());
        // For example, a group of 2 plus one new block gives 3 and is accepted; a fourth block is
        // refused.
        return combined.size() <= MAX_RUN && inLine(combined);
    }

    private static boolean inLine(Collection<BlockPos> group) {
        boolean sameX = true, sameZ = true;
        // combined always holds the controller, so next() has an element.
        BlockPos first = group.iterator().next();
        for (BlockPos pos : group) {
            if (pos.getY() != first.getY()) return false;
            sameX &= pos.getX() == first.getX();
            sameZ &= pos.getZ() == first.getZ();
        }
        // A straight run shares X or shares Z. An L shape shares neither and fails.
        return sameX || sameZ;
    }

    /**
     * Binds {@code members} to {@code controller} and rewrites their blocks to match.
     *
     * <p>Every other firebox among them becomes an unlit extension naming {@code controller};
     * the controller itself stops naming anyone.
     */
    public static void adopt(Level level, BlockPos controller, Collection<BlockPos> members) {
        for (BlockPos pos : members) {
            if (pos.equals(controller)) continue;
            BlockState state = level.getBlockState(pos);
            // Positions that are no longer fireboxes are skipped.
            if (!state.is(BoilerTags.BOILER_FIREBOX)) continue;
            // Existing extensions keep their state, LIT included, and are only re-pointed.
            if (!state.getValue(FireboxBlock.EXTENSION)) {
                // Demoted members become unlit extensions.
                level.setBlock(pos, state.setValue(FireboxBlock.EXTENSION, true)
                        .setValue(BlockStateProperties.LIT, false), Block.UPDATE_ALL);
            }
            if (level.getBlockEntity(pos) instanceof FireboxBlockEntity be) {
                be.setControllerPos(controller);
            }
        }
        // The controller answers to itself.
        if (level.getBlockEntity(controller) instanceof FireboxBlockEntity be) be.setControllerPos(null);
        // Runs after every link is written, so the flood fill in members sees the finished group.
        rerender(level, controller);
    }

    /**
     * Sends a block update for every member and notifies its neighbours, so the group is
     * redrawn.
     */
    public static void rerender(Level level, BlockPos controller) {
        for (BlockPos pos : members(level, controller)) {
            BlockState state = level.getBlockState(pos);
            // Old and new state are the same, so this only forces clients to redraw.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
            level.updateNeighborsAt(pos, state.getBlock());
        }
    }
}
