package com.rallarel.loconautics.common.strand;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Per-kind hooks used by {@link StrandTemplateState} to save and rebuild the
 * strands of a block entity. {@link #snapshot} is called for every given strand
 * id on every server-side save.
 */
public interface StrandTemplateKind {

    /** The stored record for {@code id} as seen from {@code be}, or null to store none. */
    @Nullable
    CompoundTag snapshot(ServerLevel level, BlockEntity be, UUID id);

    /**
     * Rebuilds the strand described by the record {@code data} between
     * {@code be} and {@code far}.
     */
    boolean restore(ServerLevel level, BlockEntity be, BlockEntity far, CompoundTag data);

    /** The template state of {@code be}, or null if it has none. */
    @Nullable
    StrandTemplateState stateOf(BlockEntity be);

    /**
     * Whether a far block entity without a {@link StrandTemplateState} may still
     * be accepted as the far end of a pending record.
     */
    default boolean farMayLackRecord() { return false; }
}
