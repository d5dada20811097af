/*
 * A mutable record of one screw link. End A is a block position, with an optional sub-level id.
 * End B is optional, and its presence means the link is coupled. It has optional sampled points
 * and serialises through StrandNbt with an extra Coupled flag.
 */
package com.rallarel.loconautics.content.screwlink;

import com.rallarel.loconautics.common.strand.StrandNbt;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class ScrewLinkStrand {

    /**
     * Fixed length written with every strand.
     */
    public static final double LENGTH = 2.0;
    private static final String TYPE_ID = "screw_link";

    public final UUID id;

    @Nullable
    public UUID subA;
    public BlockPos localA;

    @Nullable
    public UUID subB;
    @Nullable
    public BlockPos localB;

    @Nullable
    public List<Vector3d> points;

    public ScrewLinkStrand(UUID id, @Nullable UUID subA, BlockPos localA) {
        this.id = id;
        this.subA = subA;
        this.localA = localA;
    }

    public boolean isCoupled() {
        // Coupling depends on localB alone; subB may stay null while coupled.
        return localB != null;
    }

    public CompoundTag toNbt() {
        // An uncoupled strand writes localA into the B slot, and the Coupled flag tells fromNbt to
        // ignore it.
        CompoundTag tag = StrandNbt.write(id, subA, localA, subB, localB == null ? localA : localB, TYPE_ID, LENGTH,
                points);
        tag.putBoolean("Coupled", isCoupled());
        return tag;
    }

    public static ScrewLinkStrand fromNbt(CompoundTag tag) {
        ScrewLinkStrand s = new ScrewLinkStrand(tag.getUUID("Id"), tag.hasUUID("SubA") ? tag.getUUID("SubA") : null,
                BlockPos.of(tag.getLong("LocalA")));
        // The B end is restored only for strands saved as coupled.
        if (tag.getBoolean("Coupled")) {
            s.subB = tag.hasUUID("SubB") ? tag.getUUID("SubB") : null;
            s.localB = BlockPos.of(tag.getLong("LocalB"));
        }
        s.points = StrandNbt.readPoints(tag);
        return s;
    }
}
