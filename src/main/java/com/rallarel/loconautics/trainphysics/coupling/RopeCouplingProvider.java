/*
 * Finds the sub-levels that Simulated ropes tie to a given sub-level, so that they can be treated
 * as one consist. For the sub-level asked about, it scans every rope strand in the level's rope
 * manager. For each rope that has that sub-level at one end, it passes the sub-level at the other
 * end to the consumer. A rope joining two other sub-levels is ignored, and a sub-level tied by
 * several ropes is reported once per rope.
 */
package com.rallarel.loconautics.trainphysics.coupling;

import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

/** Built-in provider: every Simulated rope tied at both ends to sub-levels joins those two sub-levels into one consist. */
public final class RopeCouplingProvider implements CouplingProvider {

    @Override
    public void collectCoupledSubLevels(ServerLevel level, UUID subLevelId, Consumer<UUID> neighbours) {
        // The result of getOrCreate is still checked for null; with no manager there are no ropes
        // and nothing is reported.
        ServerLevelRopeManager mgr = ServerLevelRopeManager.getOrCreate(level);
        if (mgr == null) return;
        // Every strand in the level is scanned on each call, so the cost grows with the level's
        // total rope count, not with the ropes near this sub-level.
        for (ServerRopeStrand st : mgr.getAllStrands()) {
            RopeAttachment start = st.getAttachment(RopeAttachmentPoint.START);
            RopeAttachment end = st.getAttachment(RopeAttachmentPoint.END);
            // A loose end, or an end tied in the world rather than on a sub-level, binds nothing.
            if (start == null || end == null) continue;
            UUID a = start.subLevelID(), b = end.subLevelID();
            if (a == null || b == null) continue;
            // A rope tied twice to one sub-level reports no neighbour.
            if (subLevelId.equals(a) && !subLevelId.equals(b)) neighbours.accept(b);
            else if (subLevelId.equals(b) && !subLevelId.equals(a)) neighbours.accept(a);
        }
    }
}
