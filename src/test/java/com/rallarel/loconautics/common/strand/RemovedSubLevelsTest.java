/*
 * Checks that a steel cable with one end on a sub-level is kept when that sub-level unloads, but
 * is deleted when the sub-level is removed. In the removed case, the world knuckle must be free to
 * take a strand again and exactly one cable item must drop. cableToSubLevel lays two knuckles,
 * assembles the second with a stone block north of it into a sub-level, and strings a cable from
 * the world knuckle to the plot's center block. After each test, the rows are cleared and every
 * item entity in the area is discarded.
 */
package com.rallarel.loconautics.common.strand;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.StrandFixtures.knuckle;
import static com.rallarel.loconautics.StrandFixtures.stringCable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RemovedSubLevelsTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("assembler");

    /** A cable from a world knuckle to a knuckle (with its support) assembled into a sub-level. */
    private SteelCableStrand cableToSubLevel(int x, ServerSubLevel[] out) {
        BlockPos a = knuckle(player, x, 30);
        BlockPos b = knuckle(player, x + 4, 30);
        // North is toward smaller z, so the stone sits at b.z - 1; the box below therefore runs
        // from stone.z to b.z.
        BlockPos stone = b.relative(Direction.NORTH);
        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(level, b, List.of(b, stone),
                new BoundingBox3i(b.getX(), b.getY(), stone.getZ(), b.getX(), b.getY(), b.getZ()));
        out[0] = sub;
        // The cable's second end is given as the plot's center block, in plot coordinates rather
        // than world ones.
        BlockPos onSub = sub.getPlot().getCenterBlock();
        SteelCableStrand strand = stringCable(player, a, onSub);
        // A strand records a sub-level id in subA or subB for an end on a sub-level, and null for
        // a world end; the non-null one must be the new sub-level.
        assertEquals(sub.getUniqueId(), strand.subA != null ? strand.subA : strand.subB);
        TestServer.tick(2);
        return strand;
    }

    @AfterEach
    void clear() {
        clearRow(4620, new BlockPos(4600, 64, 30), new BlockPos(4600, 64, 31));
        // Dropped cables are discarded here so the single-item count in the test is not thrown off
        // by items from an earlier run.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(4590, 55, 20, 4630, 75, 40), e -> true)
                .forEach(ItemEntity::discard);
    }

    @Test
    void aCableSnapsWhenItsSubLevelIsRemovedButWaitsWhenItIsUnloaded() {
        ServerSubLevel[] subs = new ServerSubLevel[2];
        SteelCableStrand waiting = cableToSubLevel(4600, subs);
        // UNLOADED should leave the strand waiting for its end to come back.
        SubLevelContainer.getContainer(level).removeSubLevel(subs[0], SubLevelRemovalReason.UNLOADED);
        TestServer.tick(2);
        assertNotNull(SteelCableStrandManager.get(level).get(waiting.id));

        ServerSubLevel[] removed = new ServerSubLevel[1];
        // Built ten blocks further along x so it shares no knuckle with the first cable.
        SteelCableStrand gone = cableToSubLevel(4610, removed);
        // REMOVED means the sub-level is gone for good, so its cable should snap.
        SubLevelContainer.getContainer(level).removeSubLevel(removed[0], SubLevelRemovalReason.REMOVED);
        TestServer.tick(1);
        assertNull(SteelCableStrandManager.get(level).get(gone.id));
        // The world end is the one whose sub-level id is null.
        BlockPos worldEnd = gone.subA == null ? gone.localA : gone.localB;
        assertTrue(((SteelCableHolder) level.getBlockEntity(worldEnd)).canAttachStrand());
        // The box spans x 4600 to 4630, covering both cables; only the snapped cable may have
        // dropped, so exactly one steel cable item is expected.
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(4600, 55, 20, 4630, 75, 40),
                e -> e.getItem().is(LoconauticsRegistries.STEEL_CABLE.get())).size());
        // The waiting strand and its unloaded sub-level's blocks are cleaned up by hand, since
        // neither goes away on its own.
        SteelCableStrandManager.get(level).remove(waiting.id);
        subs[0].getPlot().destroyAllBlocks();
    }
}
