/*
 * Checks that a StrandKnotGrabPacket engages a rope's knot grab only for an interior knot, and
 * that the grab is released by a stop packet or when the player moves out of reach. Packets are
 * delivered through NetworkRegistry.deliver as if sent by the fake player, and each effect is
 * checked after one tick. The player is put into the player list for the test, then removed and
 * discarded afterwards with the cable rows.
 */
package com.rallarel.loconautics.common.strand;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.StrandFixtures.knuckle;
import static com.rallarel.loconautics.StrandFixtures.stringCable;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import com.rallarel.loconautics.network.packets.attachment.StrandKnotGrabPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StrandKnotGrabTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("dragger");

    @AfterEach
    void clear() {
        // The test places the player in the player list, so it is taken out again before
        // discarding.
        TestServer.server().getPlayerList().remove(player);
        player.discard();
        clearRow(4410, new BlockPos(4400, 64, 21), new BlockPos(4400, 64, 20));
    }

    @Test
    void onlyAnInteriorKnotInReachIsHeldUntilLetGo() {
        BlockPos a = knuckle(player, 4400, 20);
        BlockPos b = knuckle(player, 4404, 20);
        SteelCableStrand strand = stringCable(player, a, b);
        TestServer.tick(2);
        // The grab is fetched once; every later assertion reads this same object's state.
        StrandKnotGrab grab = SteelCableRopeManager.get(level).get(strand.id).knotGrab();
        // Stands between the knuckles at x 4400 and 4404, three blocks south of the cable at z 20.
        player.setPos(4402.3, 63, 23);
        TestServer.server().getPlayerList().placeNewPlayer(player);

        // the end knots sit on their holders
        NetworkRegistry.deliver(true, new StrandKnotGrabPacket(strand.id, 0, false, 2f), player);
        TestServer.tick(1);
        assertTrue(grab.idle());

        // Index 1 is an interior knot, which may be held.
        NetworkRegistry.deliver(true, new StrandKnotGrabPacket(strand.id, 1, false, 2f), player);
        TestServer.tick(1);
        assertTrue(grab.engaged());
        // A stopping packet lets go without the player moving.
        NetworkRegistry.deliver(true, StrandKnotGrabPacket.stopping(strand.id), player);
        TestServer.tick(1);
        assertTrue(grab.idle());

        // walking off past reach + 4 lets go
        NetworkRegistry.deliver(true, new StrandKnotGrabPacket(strand.id, 1, false, 2f), player);
        TestServer.tick(1);
        assertTrue(grab.engaged());
        // Moving to z 40 puts the player about 20 blocks from the cable, far past reach, with no
        // packet sent.
        player.setPos(4402.3, 63, 40);
        TestServer.tick(1);
        assertFalse(grab.engaged());
        assertTrue(grab.idle());
    }
}
