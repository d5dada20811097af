/*
 * Checks that SubLevelContacts keeps a set of disabled contact pairs between sub-level bodies,
 * named the same in either order. enableCoupled removes a pair again, and a server tick drops any
 * pair one of whose bodies has been removed. Three single-block bodies are assembled 3 blocks
 * apart on x. The finally block releases every pair of each body and removes whichever bodies are
 * still present.
 */
package com.rallarel.loconautics.trainphysics.sublevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Coupled bodies stop colliding with each other until released, and a pair with a body gone is swept. */
class SubLevelContactsTest {

    @Test
    void coupledBodiesStopCollidingUntilReleasedAndTheTickSweepsPairsWithABodyGone() {
        ServerLevel level = TestServer.level();
        // The three bodies are 3 blocks apart on x, so each is a separate one-block sub-level.
        ServerSubLevel a = body(level, new BlockPos(9200, 100, 300));
        ServerSubLevel b = body(level, new BlockPos(9203, 100, 300));
        ServerSubLevel c = body(level, new BlockPos(9206, 100, 300));
        try {
            assertTrue(SubLevelContacts.disableCoupled(a, b));
            assertTrue(SubLevelContacts.isDisabled(b.getUniqueId(), a.getUniqueId()), "either order names the pair");
            assertFalse(SubLevelContacts.isDisabled(a.getUniqueId(), c.getUniqueId()));
            SubLevelContacts.enableCoupled(a.getUniqueId(), b.getUniqueId());
            assertFalse(SubLevelContacts.isDisabled(a.getUniqueId(), b.getUniqueId()), "uncoupling lets them collide again");

            // The b–c pair is made with disable rather than disableCoupled; after one tick with
            // both bodies alive it must remain.
            assertTrue(SubLevelContacts.disable(b, c));
            TestServer.tick(1);
            assertTrue(SubLevelContacts.isDisabled(b.getUniqueId(), c.getUniqueId()), "a live pair outlasts the sweep");
            // c is removed before the next tick, so that tick's sweep finds a pair whose body is
            // gone.
            remove(level, c);
            TestServer.tick(1);
            // Pair.of builds the set key, so the test can check disabledPairs directly as well as
            // through isDisabled.
            SubLevelContacts.Pair pair = SubLevelContacts.Pair.of(b.getUniqueId(), c.getUniqueId());
            assertFalse(SubLevelContacts.isDisabled(b.getUniqueId(), c.getUniqueId()));
            assertFalse(SubLevelContacts.disabledPairs().contains(pair), "the tick sweeps a pair whose body is gone");
        } finally {
            for (ServerSubLevel sub : new ServerSubLevel[] {a, b, c}) {
                SubLevelContacts.releaseAll(sub.getUniqueId());
                // c was already removed in the test, so only bodies still present are removed
                // here.
                if (!sub.isRemoved()) remove(level, sub);
            }
        }
    }

    private static ServerSubLevel body(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        // A stone block is placed first, then assembled into a sub-level whose bounding box is
        // that single block.
        return SubLevelAssemblyUtil.assemble(level, pos, Set.of(pos),
                new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ()));
    }

    private static void remove(ServerLevel level, ServerSubLevel sub) {
        SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
    }
}
