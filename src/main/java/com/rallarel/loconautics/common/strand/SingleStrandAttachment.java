package com.rallarel.loconautics.common.strand;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * A block entity able to hold at most one strand at a time in its own persisted field.
 *
 * Implementations expose {@link #rawAttachedStrandId()} and {@link #rawAttachedStrandId(UUID)}
 * for the underlying field, then provide {@link #markChanged()} so the BE
 * syncs and persists. The defaults here add the common set / write / read
 * boilerplate.
 */
public interface SingleStrandAttachment {

    @Nullable
    UUID rawAttachedStrandId();

    /**
     * Does not mark the block entity changed. Use setAttachedStrandId when the change must sync
     * and persist.
     */
    void rawAttachedStrandId(@Nullable UUID id);

    /** Mark the backing block entity dirty so the field reaches clients and disk. */
    void markChanged();

    default void setAttachedStrandId(@Nullable UUID id) {
        rawAttachedStrandId(id);
        markChanged();
    }

    /** Write the attached strand id (if any) into the given NBT compound. */
    default void writeAttachedStrand(CompoundTag nbt) {
        UUID id = rawAttachedStrandId();
        // With no id the key is left out, so a later read yields null.
        if (id != null) nbt.putUUID("AttachedStrand", id);
    }

    /** Read the attached strand id from the given NBT compound (null if absent). */
    default void readAttachedStrand(CompoundTag nbt) {
        // An absent key clears the field instead of keeping its previous value.
        rawAttachedStrandId(nbt.hasUUID("AttachedStrand") ? nbt.getUUID("AttachedStrand") : null);
    }

}
