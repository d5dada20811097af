/*
 * Places a screw link on stone, lets its strand hang a hook, then adds a fake player near the hook
 * and delivers StrandHookGrabPacket on its behalf. A packet whose range is NaN leaves the hook
 * free, while a range of 2 grabs it. A second link placed where the held hook hangs does not
 * couple while the hook is held. The stopping packet releases the hook, and two ticks later the
 * strand couples. After each test the player is taken off the player list and discarded, and the
 * column at x 4510 is cleared.
 */
package com.rallarel.loconautics.content.screwlink;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.placeOnStone;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.screwlink.rope.ScrewLinkRopeManager;
import com.rallarel.loconautics.network.packets.attachment.StrandHookGrabPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScrewLinkHookTest {
    private final ServerLevel level = TestServer.level();
    /**
     * A new fake player for each test instance; clear() takes it off the player list again.
     */
    private final FakePlayer player = fakePlayer("brakeman");

    private BlockPos screwLink(BlockPos stone) {
        return placeOnStone(player, LoconauticsRegistries.SCREW_LINK_ITEM.get(), stone, Direction.UP);
    }

    @AfterEach
    void clear() {
        // The test adds the player to the list itself, so the player is removed before being
        // discarded.
        TestServer.server().getPlayerList().remove(player);
        player.discard();
        // Covers y 55 to 69 at x 4510, which holds both links and the stone under them.
        clearBlocks(new BlockPos(4510, 55, 0), new BlockPos(4510, 69, 0));
        TestServer.tick(1);
    }

    @Test
    void aCarriedHookDoesNotCoupleUntilLetGo() {
        BlockPos upper = screwLink(new BlockPos(4510, 66, 0));
        // After three ticks the strand, its rope and the hanging hook exist.
        TestServer.tick(3);
        UUID id = ((ScrewLinkBlockEntity) level.getBlockEntity(upper)).getStrandId();
        ScrewLinkHook hook = ScrewLinkRopeManager.get(level).get(id).getHook();
        Vector3d at = hook.getGrabCenter();

        // The player stands 2 blocks east of the hook's grab centre and 1 block below it.
        player.setPos(at.x + 2, at.y - 1, at.z);
        // The player joins the player list before any packet is delivered for it.
        TestServer.server().getPlayerList().placeNewPlayer(player);
        // a range that is no number is dropped
        NetworkRegistry.deliver(true, new StrandHookGrabPacket(id, false, Float.NaN, false, new Quaterniond()), player);
        assertFalse(hook.isGrabbed());
        // The same packet with a range of 2 grabs the hook.
        NetworkRegistry.deliver(true, new StrandHookGrabPacket(id, false, 2f, false, new Quaterniond()), player);
        assertTrue(hook.isGrabbed());

        // A link's anchor sits at (0.5, 0.75, 0.5) in its block, and screwLink places it on top of
        // the given stone. For a hook at (4510.5, 62.75, 0.5), containing gives (4510, 62, 0) and
        // below gives stone at (4510, 61, 0).
        screwLink(BlockPos.containing(at.x - 0.5, at.y - 0.75, at.z - 0.5).below());
        TestServer.tick(2);
        ScrewLinkStrand strand = ScrewLinkStrandManager.get(level).get(id);
        // Two ticks with a link under the hook still leave it held and uncoupled.
        assertTrue(hook.isGrabbed());
        assertFalse(strand.isCoupled());

        // stopping builds the release packet for this strand id.
        NetworkRegistry.deliver(true, StrandHookGrabPacket.stopping(id), player);
        TestServer.tick(2);
        assertTrue(strand.isCoupled());
    }
}
