package com.rallarel.loconautics.trainphysics.coupling;

import com.rallarel.loconautics.content.screwlink.ScrewLinkStrand;
import com.rallarel.loconautics.content.screwlink.ScrewLinkStrandManager;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

/** Built-in provider: every coupled {@link ScrewLinkStrand} binds its two anchored sub-levels. */
public final class ScrewLinkCouplingProvider implements CouplingProvider {

    @Override
    public void collectCoupledSubLevels(ServerLevel level, UUID subLevelId, Consumer<UUID> neighbours) {
        ScrewLinkStrandManager mgr = ScrewLinkStrandManager.get(level);
        if (mgr == null) return;
        for (ScrewLinkStrand st : mgr.all()) {
            // Strands with a missing anchor are skipped before any comparison.
            UUID a = st.subA, b = st.subB;
            // Only a coupled strand with both ends anchored binds sub-levels.
            if (!st.isCoupled() || a == null || b == null) continue;
            // A strand with both ends on the same sub-level reports nothing. Each strand reports
            // the neighbour once, so several strands between two subs repeat it.
            if (subLevelId.equals(a) && !subLevelId.equals(b)) neighbours.accept(b);
            else if (subLevelId.equals(b) && !subLevelId.equals(a)) neighbours.accept(a);
        }
    }
}
