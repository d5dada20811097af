package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.trainphysics.SableTrain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The ghost set treated as one train: {@code train} plus the ghost members of
 * its cached consist in the same level.
 */
final class GhostConsist {

    private GhostConsist() {}

    static List<SableTrain> ghosts(SableTrain train, boolean railedOnly) {
        List<SableTrain> out = new ArrayList<>();
        // The given train is always included, even when it is not a ghost and whatever railedOnly
        // is.
        out.add(train);
        for (UUID memberId : train.consistCache()) {
            SableTrain other = SableTrainRegistry.bySubLevel(memberId);
            if (other == null || other == train || !other.isGhost()) continue;
            if (other.car() == null || other.car().subLevelId() == null) continue;
            if (other.level() != train.level()) continue;
            // When only railed members are wanted, skip derailed and physics members.
            if (railedOnly && (other.isDerailed() || other.isPhysics())) continue;
            out.add(other);
        }
        // Deterministic order by sub-level id.
        out.sort(Comparator.comparing(t -> t.car().subLevelId()));
        return out;
    }

    /** The first schedule-driven member, or the first member when none is. */
    static SableTrain leader(List<SableTrain> consist) {
        for (SableTrain t : consist) if (t.isScheduleDriven()) return t;
        // Lists from ghosts() always hold at least the given train, so get(0) does not fail for
        // them.
        return consist.get(0);
    }
}
