package com.rallarel.loconautics.content.hose.flow;

import com.rallarel.loconautics.content.hose.HoseSwell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Which hoses are currently moving fluid, as far as the client knows — written from
 * {@link com.rallarel.loconautics.network.packets.attachment.HoseFlowPacket}.
 *
 * Swapped wholesale as one map, so readers need no lock.
 */
public final class ClientHoseFlow {

    /**
     * This map is only ever replaced, never changed in place. A reader therefore sees one whole
     * packet's state.
     */
    private static volatile Map<UUID, Boolean> flowing = Map.of();

    private ClientHoseFlow() {
    }

    public static void accept(List<UUID> forward, List<UUID> backward) {
        // The map is filled completely before the single write publishes it. An id in both lists
        // ends up backward, because backward is written last.
        Map<UUID, Boolean> next = new HashMap<>();
        forward.forEach(id -> next.put(id, true));
        backward.forEach(id -> next.put(id, false));
        flowing = next;
    }

    /**
     * The swell factor for one particle on a flowing hose, or {@code 1} when the hose is quiet.
     */
    public static float swell(UUID strandId, double cumDist, double total, float partialTick) {
        Boolean forward = flowing.get(strandId);
        if (forward == null || Minecraft.getInstance().level == null) {
            return 1f;
        }
        double ticks = Minecraft.getInstance().level.getGameTime() + partialTick;
        // Distance is counted from the end the fluid enters. With a total of 10 and a cumDist of
        // 3, a backward hose passes 7.
        return HoseSwell.travelling(ticks, forward ? cumDist : total - cumDist);
    }
}
