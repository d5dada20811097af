/*
 * Adapter that lets the shared remap process work with steel-cable strands. It lists a level's
 * strands, rewrites whichever ends sit on a moved position, reports both ends, exposes the rope
 * manager and marks saved data dirty. handOver then moves the holder attachment from the old block
 * entity to the new one.
 */
package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.common.strand.RopeManager;
import com.rallarel.loconautics.common.strand.StrandAttachments;
import com.rallarel.loconautics.common.strand.StrandEnd;
import com.rallarel.loconautics.common.strand.StrandRemap;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Remap hooks for the steel-cable line, used by {@link StrandRemap}. */
public final class SteelCableStrandRemap implements StrandRemap.Target<SteelCableStrand> {
    public static final SteelCableStrandRemap INSTANCE = new SteelCableStrandRemap();

    private SteelCableStrandRemap() {}

    @Override
    public String name() {
        return "steel cable";
    }

    @Override
    public Collection<SteelCableStrand> strands(ServerLevel level) {
        SteelCableStrandManager strands = SteelCableStrandManager.get(level);
        // Gives an empty list when the level has no server-side manager, for example on the
        // client.
        return strands == null ? List.of() : strands.all();
    }

    @Override
    public UUID idOf(SteelCableStrand strand) {
        return strand.id;
    }

    @Override
    public boolean remapEnds(SteelCableStrand strand,
                             StrandEnd from,
                             StrandEnd to,
                             ServerLevel fromLevel,
                             ServerLevel toLevel) {
        // A world end has subLevelId == null, and "null" is also the id of every
        // OTHER world on the server. The strand's own dimension is what tells
        // them apart, so the translation has to travel with it.
        boolean worldHere = strand.dimension.equals(fromLevel.dimension());
        // For example, a strand in the overworld with world end A at P is left alone by a remap
        // out of the nether at P: from.matches succeeds, but subA is null and worldHere is false.
        boolean first = from.matches(strand.subA, strand.localA) && (strand.subA != null || worldHere);
        if (first) {
            strand.subA = to.subLevelId();
            strand.localA = to.local();
        }
        boolean second = from.matches(strand.subB, strand.localB) && (strand.subB != null || worldHere);
        if (second) {
            strand.subB = to.subLevelId();
            strand.localB = to.local();
        }
        // The strand's dimension becomes the target level's dimension whenever either end moved,
        // so later world ends are read in the new dimension.
        if (first || second) {
            strand.dimension = toLevel.dimension();
        }
        // Returns true only if at least one end was rewritten.
        return first || second;
    }

    @Override
    public List<StrandEnd> endsOf(SteelCableStrand strand) {
        return List.of(
                new StrandEnd(strand.subA, strand.localA),
                new StrandEnd(strand.subB, strand.localB));
    }

    @Override
    @Nullable
    public RopeManager<?> ropes(ServerLevel level) {
        return SteelCableRopeManager.get(level);
    }

    @Override
    public void touch(ServerLevel level) {
        SteelCableStrandManager strands = SteelCableStrandManager.get(level);
        if (strands != null) {
            strands.touch();
        }
    }

    @Override
    public void handOver(@Nullable BlockEntity from, @Nullable BlockEntity to, UUID strandId) {
        // The strand is detached from the old block entity before it is attached to the new one.
        // Either block entity may be null.
        StrandAttachments.detach(from, SteelCableHolderBehaviour.TYPE, strandId);
        StrandAttachments.attach(to, SteelCableHolderBehaviour.TYPE, strandId);
    }
}
