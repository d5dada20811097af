/*
 * Tracks the whole life of a screw-link strand. One tick after a link is placed, its strand has
 * that link as localA. Two ticks later the rope is active, with the hook hanging below the link. A
 * second link placed with its anchor at the hook couples the strand as localB and removes the
 * hook. Using the upper link with an empty hand decouples it. Removing the upper block drops both
 * the strand and the rope from their managers on the next tick.
 */
package com.rallarel.loconautics.content.screwlink;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.placeOnStone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.screwlink.rope.ScrewLinkRope;
import com.rallarel.loconautics.content.screwlink.rope.ScrewLinkRopeManager;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScrewLinkStrandDriverTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("shunter");

    /** Places a screw link on the top of a stone block. */
    private BlockPos screwLink(BlockPos stone) {
        // Returns the position where the link itself was placed, which the test uses to read its
        // block entity.
        return placeOnStone(player, LoconauticsRegistries.SCREW_LINK_ITEM.get(), stone, Direction.UP);
    }

    private ScrewLinkStrand strandOf(BlockPos pos) {
        // Looks the strand up by the id stored in the link's block entity, so pos must hold a
        // ScrewLinkBlockEntity.
        return ScrewLinkStrandManager.get(level).get(((ScrewLinkBlockEntity) level.getBlockEntity(pos)).getStrandId());
    }

    @AfterEach
    void clear() {
        // Column x 4500, y 55 to 69, covers both links and their stone.
        clearBlocks(new BlockPos(4500, 55, 0), new BlockPos(4500, 69, 0));
        TestServer.tick(1);
    }

    @Test
    void linkHangsAHookThatCouplesToALinkBelowAndDecouplesOnUse() {
        BlockPos upper = screwLink(new BlockPos(4500, 66, 0));
        TestServer.tick(1);
        ScrewLinkStrand strand = strandOf(upper);
        assertEquals(upper, strand.localA);

        // The rope and hook are checked only after two more ticks.
        TestServer.tick(2);
        ScrewLinkRope rope = ScrewLinkRopeManager.get(level).get(strand.id);
        assertTrue(rope.isActive());
        Vector3d hook = rope.getHook().getGrabCenter();
        // The grab centre hangs below the link's block y.
        assertTrue(hook.y < upper.getY());
        assertFalse(strand.isCoupled());

        // a second link whose anchor (0.5, 0.75, 0.5) sits at the hanging hook
        BlockPos lower = screwLink(BlockPos.containing(hook.x - 0.5, hook.y - 0.75, hook.z - 0.5).below());
        TestServer.tick(2);
        assertTrue(strand.isCoupled());
        assertEquals(lower, strand.localB);
        // The rope has no hook once the strand is coupled.
        assertNull(rope.getHook());
        // Coupling is recorded on the upper link's strand; the lower link's own strand stays
        // uncoupled.
        assertFalse(strandOf(lower).isCoupled());

        // The hit is at the block centre on its north face, with no item in hand.
        InteractionResult used = level.getBlockState(upper).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(upper), Direction.NORTH, upper, false));
        assertEquals(InteractionResult.SUCCESS, used);
        assertNull(strand.localB);

        // Flag 3 sends block updates, and after one tick both managers have dropped the strand id.
        level.setBlock(upper, Blocks.AIR.defaultBlockState(), 3);
        TestServer.tick(1);
        assertNull(ScrewLinkStrandManager.get(level).get(strand.id));
        assertNull(ScrewLinkRopeManager.get(level).get(strand.id));
    }
}
