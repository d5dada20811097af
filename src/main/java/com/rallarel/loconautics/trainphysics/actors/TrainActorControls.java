/*
 * Reports whether a contraption-controlled machine inside a train carriage is switched off. Both
 * isDisabled overloads first reject untagged blocks, then look up the containing sub-level with
 * the client or server helper according to the level's side, and pass it to disabledIn. disabledIn
 * requires a live sub-level that the matching train registry knows, then tests the machine against
 * that carriage's disabled filters. filters caches those filters per carriage UUID for one game
 * tick, with separate maps per side that only clearServer and clearClient empty.
 */
package com.rallarel.loconautics.trainphysics.actors;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllTags;
import com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsBlockEntity;
import com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsMovement;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides whether a {@code CONTRAPTION_CONTROLLED}-tagged machine on a train carriage is switched
 * off by a disabled Contraption Controls block on the same carriage whose filter is empty or
 * matches the machine. The disabled filters of each carriage are cached for one game tick,
 * separately on server and client.
 */
public final class TrainActorControls {
    /**
     * Filters of the disabled controls found at gameTime; a snapshot is reused only while the
     * level's game time still equals it.
     */
    private record Snapshot(long gameTime, List<ItemStack> filters) {}

    /**
     * Keyed by sub-level UUID; a new snapshot replaces the old one for the same carriage.
     */
    private static final Map<UUID, Snapshot> SERVER = new ConcurrentHashMap<>();
    private static final Map<UUID, Snapshot> CLIENT = new ConcurrentHashMap<>();

    private TrainActorControls() {}

    public static boolean isDisabled(BlockEntity be) {
        if (be == null || be.getLevel() == null) return false;
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // The tag test runs before any sub-level lookup, so untagged blocks never cost a lookup or
        // a scan.
        if (!controllable(state)) return false;
        SubLevel sub = level.isClientSide
                ? Sable.HELPER.getContainingClient(be)
                : Sable.HELPER.getContaining(be);
        return disabledIn(level, sub, state);
    }

    /** Overload for callers that have a position and state but no block entity. */
    public static boolean isDisabled(Level level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || state == null || !controllable(state)) return false;
        SubLevel sub = level.isClientSide
                ? Sable.HELPER.getContainingClient(pos)
                : Sable.HELPER.getContaining(level, pos);
        return disabledIn(level, sub, state);
    }

    /** Whether {@code pos} lies in a train carriage. */
    public static boolean onTrain(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        SubLevel sub = level.isClientSide
                ? Sable.HELPER.getContainingClient(pos)
                : Sable.HELPER.getContaining(level, pos);
        // A removed sub-level, or one with no id, counts as off-train.
        if (sub == null || sub.isRemoved() || sub.getUniqueId() == null) return false;
        return isTrain(level, sub.getUniqueId());
    }

    public static void clearServer() { SERVER.clear(); }

    public static void clearClient() { CLIENT.clear(); }

    private static boolean controllable(BlockState state) {
        return AllTags.AllItemTags.CONTRAPTION_CONTROLLED.matches(state.getBlock().asItem());
    }

    private static boolean disabledIn(Level level, SubLevel sub, BlockState state) {
        if (sub == null || sub.isRemoved()) return false;
        UUID id = sub.getUniqueId();
        if (id == null || !isTrain(level, id)) return false;
        List<ItemStack> filters = filters(level, sub, id);
        // A carriage with no disabled controls never stops its machines.
        if (filters.isEmpty()) return false;
        // The machine is compared as a one-item stack of its block, the form that isSameFilter
        // takes.
        ItemStack machine = new ItemStack(state.getBlock());
        for (ItemStack filter : filters) {
            // For example, filters [empty] turn off any machine; filters [drill] skip a saw, so
            // the loop ends and the saw stays on.
            if (!filter.isEmpty() && !ContraptionControlsMovement.isSameFilter(filter, machine)) {
                continue;
            }
            return true; // an empty filter matches every machine
        }
        return false;
    }

    private static boolean isTrain(Level level, UUID subLevelId) {
        return level.isClientSide
                ? SableTrainClientRegistry.isTrain(subLevelId)
                : SableTrainRegistry.bySubLevel(subLevelId) != null;
    }

    private static List<ItemStack> filters(Level level, SubLevel sub, UUID id) {
        // Separate maps stop the client and server from overwriting each other's snapshot for the
        // same carriage UUID.
        Map<UUID, Snapshot> cache = level.isClientSide ? CLIENT : SERVER;
        long now = level.getGameTime();
        Snapshot cached = cache.get(id);
        // Calls in the same tick share one scan: a scan at tick 100 serves every later call at
        // tick 100, and the first call at tick 101 scans again.
        if (cached != null && cached.gameTime() == now) return cached.filters();
        List<ItemStack> found = new ArrayList<>();
        for (ContraptionControlsBlockEntity controls :
                SubLevelBlocks.findAll(sub, ContraptionControlsBlockEntity.class)) {
            // Only disabled controls add their filter, so an enabled control never affects a
            // machine.
            if (controls.disabled) found.add(controls.filtering.getFilter());
        }
        cache.put(id, new Snapshot(now, found));
        return found;
    }
}
