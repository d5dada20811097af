package com.rallarel.loconautics.common.strand;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Tracks whether blocks are being placed from a template, and builds the
 * strand records stored by {@link StrandTemplateState}.
 */
public final class StrandTemplates {
    // Nesting depth of placement passes.
    private static int placing;

    private StrandTemplates() {}

    public static void beginPlacing() {
        // A counter rather than a flag, so placement passes can nest. Every begin must be matched
        // by an end, or isPlacing stays true.
        placing++;
    }

    public static void endPlacing() {
        placing--;
    }

    public static boolean isPlacing() {
        return placing > 0;
    }

    /** The base record: id, the far end's offset from {@code self}, the far end's block id, and {@code data}. */
    public static CompoundTag record(UUID id, BlockEntity self, BlockPos far, CompoundTag data) {
        CompoundTag r = new CompoundTag();
        r.putUUID("Id", id);
        // The offset is stored rather than the position, so the record still applies after the
        // structure moves. findFar adds it back, trying rotations and mirrors.
        BlockPos off = far.subtract(self.getBlockPos());
        r.putIntArray("Far", new int[]{off.getX(), off.getY(), off.getZ()});
        r.putString("FarBlock", BuiltInRegistries.BLOCK.getKey(
                self.getLevel().getBlockState(far).getBlock()).toString());
        r.put("Data", data);
        return r;
    }
}
