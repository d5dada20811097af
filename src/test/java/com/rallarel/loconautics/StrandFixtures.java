/*
 * Helpers that place knuckles and string steel cables with a fake player, then find strands by end
 * position in the level's SteelCableStrandManager. Placement goes through ItemUseFixtures, so
 * every step happens as a right-click on TestServer's overworld.
 */
package com.rallarel.loconautics;

import static com.rallarel.loconautics.ItemUseFixtures.placeOnStone;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;

import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Knuckles and the steel cables strung between them, for the strand, cable and attachment tests. */
public final class StrandFixtures {
    private StrandFixtures() {
    }

    /**
     * Places a knuckle against a stone block at (x, 64, z), as a player looking north does; returns
     * the knuckle's position, south of the stone.
     */
    public static BlockPos knuckle(FakePlayer player, int x, int z) {
        // Yaw 180 faces north, so the player looks at the stone's south face while placing.
        player.setYRot(180);
        return placeOnStone(player, LoconauticsRegistries.KNUCKLE_ITEM.get(), new BlockPos(x, 64, z), Direction.SOUTH);
    }

    /** Strings a steel cable from the holder at a to the one at b, as two clicks do; returns the strand with an end at a. */
    public static SteelCableStrand stringCable(FakePlayer player, BlockPos a, BlockPos b) {
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get());
        useOn(player, cable, a);
        useOn(player, cable, b);
        // get(0) throws when no strand ends at a. When several do, the first in the manager's
        // order is returned.
        return strandsAt(a).get(0);
    }

    /** The steel cable strands with an end at pos. */
    public static List<SteelCableStrand> strandsAt(BlockPos pos) {
        return SteelCableStrandManager.get(TestServer.level()).all().stream()
                .filter(s -> s.localA.equals(pos) || s.localB.equals(pos)).toList();
    }

    /** The ids of the steel cable strands with an end at pos. */
    public static Set<UUID> strandIdsAt(BlockPos pos) {
        return strandsAt(pos).stream().map(s -> s.id).collect(Collectors.toSet());
    }
}
