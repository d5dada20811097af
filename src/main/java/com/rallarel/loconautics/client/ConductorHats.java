/*
 * Tracks, for each sub-level UUID, which block positions currently have a driver, and uses this to
 * decide whether a block entity's renderer shows a conductor's hat and which hat model it uses.
 * setDriver writes the map; wearsHat and hatOverride read it. Inside sub-levels registered as
 * trains, the driver map replaces the renderer's own answer; elsewhere the original value passes
 * through.
 */
package com.rallarel.loconautics.client;

import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ConductorHats {

    private ConductorHats() {
    }

    /**
     * Positions are stored immutable because callers may pass mutable ones. A set is removed once
     * it becomes empty, so sub-levels with no drivers leave no entry behind.
     */
    private static final Map<UUID, Set<BlockPos>> DRIVERS = new HashMap<>();

    public static void setDriver(UUID subLevelId, BlockPos pos, boolean driving) {
        if (driving) {
            DRIVERS.computeIfAbsent(subLevelId, id -> new HashSet<>())
                .add(pos.immutable());
            return;
        }
        Set<BlockPos> inLevel = DRIVERS.get(subLevelId);
        // Clearing a position that was never set does nothing.
        if (inLevel == null || !inLevel.remove(pos))
            return;
        if (inLevel.isEmpty())
            DRIVERS.remove(subLevelId);
    }

    public static boolean wearsHat(BlockEntity be) {
        ClientSubLevel sub = Sable.HELPER.getContainingClient(be);
        return sub != null && driving(sub.getUniqueId(), be.getBlockPos());
    }

    /**
     * For train sub-levels the driver map decides; for anything else the renderer's original
     * answer is returned.
     */
    public static boolean hatOverride(BlockEntity be, boolean original) {
        ClientSubLevel sub = Sable.HELPER.getContainingClient(be);
        if (sub != null && SableTrainClientRegistry.isTrain(sub.getUniqueId()))
            return driving(sub.getUniqueId(), be.getBlockPos());
        return original;
    }

    /**
     * In Ponder scenes and train sub-levels, the hat model is chosen by passing the packed block
     * position to conductorsHat; anywhere else the original model is kept.
     */
    public static PartialModel hatFor(BlockEntity be, PartialModel original) {
        if (be.getLevel() instanceof PonderLevel)
            return LoconauticsPartialModels.conductorsHat(be.getBlockPos()
                .asLong());
        ClientSubLevel sub = Sable.HELPER.getContainingClient(be);
        if (sub != null && SableTrainClientRegistry.isTrain(sub.getUniqueId()))
            return LoconauticsPartialModels.conductorsHat(be.getBlockPos()
                .asLong());
        return original;
    }

    private static boolean driving(UUID subLevelId, BlockPos pos) {
        Set<BlockPos> inLevel = DRIVERS.get(subLevelId);
        return inLevel != null && inLevel.contains(pos);
    }

}
