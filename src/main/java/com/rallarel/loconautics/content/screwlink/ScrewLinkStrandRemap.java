/*
 * Lets the shared strand remapper find and rewrite the block ends of screw-link strands. strands
 * and touch reach the strand manager through the level, so a client level yields an empty
 * collection and touch does nothing there. ropes supplies that level's rope manager. endsOf lists
 * the head end and, only when coupled, the second end. remapEnds rewrites whichever of those
 * listed ends matches the old position.
 */
package com.rallarel.loconautics.content.screwlink;

import com.rallarel.loconautics.common.strand.RopeManager;
import com.rallarel.loconautics.common.strand.StrandEnd;
import com.rallarel.loconautics.common.strand.StrandRemap;
import com.rallarel.loconautics.content.screwlink.rope.ScrewLinkRopeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Describes a screw-link strand for remapping: which block ends it holds, and the fields to
 * rewrite when one is rebound ({@link #remapEnds}). Nothing is handed over between block entities.
 */
public final class ScrewLinkStrandRemap implements StrandRemap.Target<ScrewLinkStrand> {
    public static final ScrewLinkStrandRemap INSTANCE = new ScrewLinkStrandRemap();

    private ScrewLinkStrandRemap() {
    }

    @Override
    public String name() {
        return "screw link";
    }

    @Override
    public Collection<ScrewLinkStrand> strands(ServerLevel level) {
        ScrewLinkStrandManager strands = ScrewLinkStrandManager.get(level);
        return strands == null ? List.of() : strands.all();
    }

    @Override
    public UUID idOf(ScrewLinkStrand strand) {
        return strand.id;
    }

    @Override
    public boolean remapEnds(ScrewLinkStrand strand, StrandEnd from, StrandEnd to, ServerLevel fromLevel, ServerLevel toLevel) {
        // Each end is checked on its own, so if both ends sit on the matching position, both are
        // moved in one call.
        boolean a = from.matches(strand.subA, strand.localA);
        if (a) {
            strand.subA = to.subLevelId();
            strand.localA = to.local();
        }
        // The B fields are only compared when the strand is coupled, matching endsOf, which does
        // not report B otherwise.
        boolean b = strand.isCoupled() && from.matches(strand.subB, strand.localB);
        if (b) {
            strand.subB = to.subLevelId();
            strand.localB = to.local();
        }
        // True if at least one end was rewritten. For example, a match on the head alone returns
        // true and leaves B untouched, while false means neither listed end was at the old
        // position.
        return a || b;
    }

    @Override
    public List<StrandEnd> endsOf(ScrewLinkStrand strand) {
        // Capacity 2 covers the largest list this method builds: the head plus the coupled end.
        List<StrandEnd> ends = new ArrayList<>(2);
        ends.add(new StrandEnd(strand.subA, strand.localA));
        if (strand.isCoupled())
            ends.add(new StrandEnd(strand.subB, strand.localB));
        return ends;
    }

    @Override
    @Nullable
    public RopeManager<?> ropes(ServerLevel level) {
        return ScrewLinkRopeManager.get(level);
    }

    @Override
    public void touch(ServerLevel level) {
        ScrewLinkStrandManager strands = ScrewLinkStrandManager.get(level);
        if (strands != null)
            strands.touch();
    }

    @Override
    public void handOver(@Nullable BlockEntity from, @Nullable BlockEntity to, UUID strandId) {
    }
}
