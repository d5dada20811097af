/*
 * Sets a Simulated rope winch directly as a block and strings a steel cable from a knuckle to it.
 * It checks that the winch end becomes end A and that the winch block entity holds the strand. It
 * then turns the winch and expects the strand's point list to grow, which shows cable being paid
 * out. clear wipes the two rows used.
 */
package com.rallarel.loconautics.mixin.steelcable;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.StrandFixtures.knuckle;
import static com.rallarel.loconautics.StrandFixtures.stringCable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Simulated's rope winch holds a steel cable's end and pays the cable out as its shaft turns. */
class RopeWinchSteelCableTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("wincher");

    @AfterEach
    void clear() {
        clearRow(5360, new BlockPos(5300, 64, 20), new BlockPos(5300, 64, 21));
    }

    @Test
    void aWinchHoldsTheCableEndAndPaysItOut() {
        BlockPos knuckle = knuckle(player, 5306, 20);
        BlockPos winch = new BlockPos(5300, 64, 21);
        // The winch is set as a block state rather than placed by a player. Its block entity still
        // has to act as a SteelCableHolder.
        level.setBlock(winch, SimBlocks.ROPE_WINCH.getDefaultState(), 3);
        // The knuckle is passed first, yet end A is expected to be the winch, so the winch end is
        // taken as A whatever the order.
        SteelCableStrand strand = stringCable(player, knuckle, winch);
        assertEquals(winch, strand.localA, "the winch end becomes end A");
        assertTrue(((SteelCableHolder) level.getBlockEntity(winch)).holdsStrand(strand.id));
        TestServer.tick(2);
        // The baseline count is taken after two ticks, so points added while the strand settles
        // are not counted as payout.
        int before = strand.points.size();

        ((RopeWinchBlockEntity) level.getBlockEntity(winch)).setSpeed(256);
        // With speed 256 for ten ticks, the check only asks for at least four more points. It is a
        // lower bound, not an exact length.
        TestServer.tick(10);
        assertTrue(strand.points.size() >= before + 4, "half a block a tick paid out: " + before + " -> " + strand.points.size());
    }
}
