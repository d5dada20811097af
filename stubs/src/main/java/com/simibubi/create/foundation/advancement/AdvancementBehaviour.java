// Stand-in for Create: com.simibubi.create.foundation.advancement.AdvancementBehaviour.
package com.simibubi.create.foundation.advancement;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Remembers which player placed a block, so later advancements can go to them. */
public class AdvancementBehaviour {
    /**
     * Keyed by position only, not level; Create stores the placer in the block entity.
     */
    private static final Map<BlockPos, UUID> PLACERS = new HashMap<>();

    public static void setPlacedBy(Level level, BlockPos pos, LivingEntity placer) {
        if (placer instanceof Player player && !level.isClientSide)
            PLACERS.put(pos.immutable(), player.getUUID());
    }
}
