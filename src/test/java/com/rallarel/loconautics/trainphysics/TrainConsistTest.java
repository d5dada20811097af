/*
 * Builds three two-knuckle bodies and couples them in a row, a to b to c. It then queries
 * TrainConsist for neighbours, the connected set, the ordered chain, welds and total mass, and
 * checks the chain reads the same from any member. Coupling writes a link on both facing knuckles,
 * and uncoupling clears both. Every assembled body is recorded in a list so the after-each hook
 * can remove it.
 */
package com.rallarel.loconautics.trainphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.knuckle.KnuckleBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The consist graph the registered coupling providers report, here through coupled knuckles. */
class TrainConsistTest {
    /**
     * Holds each body that knuckleBody assembles, so removeBodies can take them out of the level
     * even when an assert fails partway.
     */
    private final List<ServerSubLevel> bodies = new ArrayList<>();

    @AfterEach
    void removeBodies() {
        // Bodies already removed are skipped, so a sub-level is never removed twice.
        for (ServerSubLevel sub : bodies)
            if (!sub.isRemoved()) SubLevelContainer.getContainer(sub.getLevel()).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
    }

    @Test
    void coupledKnucklesMakeOneConsistInOneOrderFromEveryMember() {
        ServerLevel level = TestServer.level();
        // The offsets 0, 3 and 6 put the bodies at x 6100, 6103 and 6106, with two empty blocks
        // between neighbours.
        ServerSubLevel a = knuckleBody(level, 0), b = knuckleBody(level, 3), c = knuckleBody(level, 6);
        couple(a, b);
        couple(b, c);
        UUID ia = a.getUniqueId(), ib = b.getUniqueId(), ic = c.getUniqueId();

        // The middle body's neighbours are both ends, which shows a link counts from either side.
        assertEquals(Set.of(ia, ic), TrainConsist.neighbours(level, ib));
        assertEquals(Set.of(ia, ib, ic), TrainConsist.connectedSubLevels(level, ia));
        List<UUID> order = TrainConsist.orderedChain(level, ib);
        assertEquals(ib, order.get(1), "the middle car is in the middle");
        // With a at one end and c at the other, the lead is whichever UUID compares smaller. This
        // makes the order independent of which member is asked.
        assertEquals(ia.compareTo(ic) < 0 ? ia : ic, order.get(0), "the end whose id sorts first leads");
        // Asking from the end c gives the same list as asking from the middle b.
        assertEquals(order, TrainConsist.orderedChain(level, ic));
        assertFalse(TrainConsist.weldedSubLevels(level, ia).iterator().hasNext(), "knuckles couple, they do not weld");
        // The consist mass is the sum of the three body masses, within 1e-9 to allow for
        // floating-point rounding.
        assertEquals(TrainConsist.subLevelMass(a) + TrainConsist.subLevelMass(b) + TrainConsist.subLevelMass(c),
                TrainConsist.totalMass(level, ic), 1e-9);

        knuckle(b, true).clearConnection();
        // Both knuckles of the b–c link are cleared, which leaves a and b coupled and c alone.
        knuckle(c, false).clearConnection();
        assertEquals(Set.of(ia, ib), TrainConsist.connectedSubLevels(level, ia), "an uncoupled knuckle drops its link");
        assertEquals(List.of(ic), TrainConsist.orderedChain(level, ic));
    }

    /** A body of two knuckles, front (z) and back (z + 1). */
    private ServerSubLevel knuckleBody(ServerLevel level, int dx) {
        // Direction.SOUTH is +z, so the back knuckle is at z 601 and the front at z 600.
        BlockPos front = new BlockPos(6100 + dx, 120, 600), back = front.relative(Direction.SOUTH);
        // Flag 3 makes setBlock both notify neighbours and send the change to clients.
        level.setBlock(front, LoconauticsRegistries.KNUCKLE.get().defaultBlockState(), 3);
        level.setBlock(back, LoconauticsRegistries.KNUCKLE.get().defaultBlockState(), 3);
        // The body is assembled from exactly these two blocks, with a box spanning from front to
        // back.
        ServerSubLevel sub = SubLevelAssemblyUtil.assemble(level, front, Set.of(front, back),
                new BoundingBox3i(front.getX(), front.getY(), front.getZ(), back.getX(), back.getY(), back.getZ()));
        assertNotNull(sub);
        bodies.add(sub);
        return sub;
    }

    private static KnuckleBlockEntity knuckle(ServerSubLevel sub, boolean back) {
        // The list is sorted by z because the knuckles' order in the lookup is not relied on.
        // Index 0 is the front at the smaller z, and index 1 is the back. This assumes exactly two
        // knuckles per body.
        List<KnuckleBlockEntity> all = new ArrayList<>(SubLevelBlocks.findAll(sub, KnuckleBlockEntity.class));
        all.sort(Comparator.comparingInt(k -> k.getBlockPos().getZ()));
        return all.get(back ? 1 : 0);
    }

    /** Couples the back knuckle of one body to the front knuckle of the next, as contact does. */
    private static void couple(ServerSubLevel x, ServerSubLevel y) {
        // Each side records the other body's id, so the link is mutual. BlockPos.ZERO is passed as
        // the partner position for both.
        knuckle(x, true).setConnection(y.getUniqueId(), BlockPos.ZERO);
        knuckle(y, false).setConnection(x.getUniqueId(), BlockPos.ZERO);
    }
}
