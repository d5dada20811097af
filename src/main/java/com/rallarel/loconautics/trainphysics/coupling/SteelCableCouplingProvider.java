/*
 * Reports each sub-level tied to the given one by a steel cable strand with both ends anchored,
 * declaring them one train. Every strand in the level is scanned on each call.
 */
package com.rallarel.loconautics.trainphysics.coupling;

import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

/** Built-in provider: every {@link SteelCableStrand} with both ends anchored joins its two sub-levels into one consist. */
public final class SteelCableCouplingProvider implements CouplingProvider {

    @Override
    public void collectCoupledSubLevels(ServerLevel level, UUID subLevelId, Consumer<UUID> neighbours) {
        SteelCableStrandManager mgr = SteelCableStrandManager.get(level);
        // A level without a strand manager reports no neighbours.
        if (mgr == null) return;
        for (SteelCableStrand st : mgr.all()) {
            UUID a = st.subA, b = st.subB;
            if (a == null || b == null) continue;
            // A cable with both ends on the same sub-level is skipped, so a sub-level never
            // reports itself. Two cables between the same pair report that neighbour twice.
            if (subLevelId.equals(a) && !subLevelId.equals(b)) neighbours.accept(b);
            else if (subLevelId.equals(b) && !subLevelId.equals(a)) neighbours.accept(a);
        }
    }
}
