/*
 * Registers a block data map whose values are RedstoneTarget entries read with
 * RedstoneTarget.CODEC, and looks up a block state's entry in it. register has to be given the
 * data-map registration event so that TYPE exists before of is queried.
 */
package com.rallarel.loconautics.content.controls.panel.target;

import com.rallarel.loconautics.LoconauticsConstants;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import org.jetbrains.annotations.Nullable;

public final class RedstoneTargets {
    /**
     * Synced to clients with the same codec; the false flag means a client without this map is not
     * required to have it.
     */
    public static final DataMapType<Block, RedstoneTarget> TYPE =
        DataMapType.builder(LoconauticsConstants.id("redstone_target"), Registries.BLOCK, RedstoneTarget.CODEC)
            .synced(RedstoneTarget.CODEC, false).build();

    private RedstoneTargets() {
    }

    public static void register(RegisterDataMapTypesEvent event) {
        event.register(TYPE);
    }

    /** The block's entry, or null when it takes no part signals. */
    @Nullable
    public static RedstoneTarget of(BlockState state) {
        // A block with no entry in the map yields null here.
        return state.getBlockHolder().getData(TYPE);
    }
}
