/*
 * Checks that assembling blocks into sub-levels moves a steel cable strung between two knuckles:
 * each knuckle and the stone north of it become their own car, and the strand must then name both
 * cars, both plot positions and stay held by the knuckles there. The cars are kept in fields so
 * the cleanup after each test can remove any that were made, then clear the row the knuckles were
 * set on.
 */
package com.rallarel.loconautics.mixin.sable;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.StrandFixtures.knuckle;
import static com.rallarel.loconautics.StrandFixtures.stringCable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Assembly tells each moved block where it went: a cable strung between two knuckles follows both into their cars. */
class SubLevelAssemblyListenerTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("assembler");
    /**
     * Stays null when the test fails before assembly, so cleanup skips it.
     */
    private ServerSubLevel carA;
    private ServerSubLevel carB;

    @AfterEach
    void clear() {
        for (ServerSubLevel car : new ServerSubLevel[] {carA, carB})
            if (car != null) SubLevelContainer.getContainer(level).removeSubLevel(car, SubLevelRemovalReason.REMOVED);
        clearRow(5210, new BlockPos(5200, 64, 30), new BlockPos(5200, 64, 31));
    }

    /** The knuckle and the stone it stands on, assembled into a car with the knuckle as anchor. */
    private ServerSubLevel car(BlockPos knuckle) {
        // The stone is the block north of the knuckle, so it is the smaller-z corner of the box.
        BlockPos stone = knuckle.relative(Direction.NORTH);
        // The knuckle is passed as the anchor, so it lands at the new plot's centre block.
        return SubLevelAssemblyUtil.assemble(level, knuckle, Set.of(stone, knuckle),
                new BoundingBox3i(stone.getX(), stone.getY(), stone.getZ(), knuckle.getX(), knuckle.getY(), knuckle.getZ()));
    }

    @Test
    void aCableBetweenTwoKnucklesFollowsBothIntoTheirCars() {
        BlockPos a = knuckle(player, 5200, 30);
        // The two knuckles stand four blocks apart in row z 30.
        BlockPos b = knuckle(player, 5204, 30);
        SteelCableStrand strand = stringCable(player, a, b);
        // Two ticks let the strand settle before either knuckle is moved.
        TestServer.tick(2);

        carA = car(a);
        carB = car(b);
        // Each knuckle, as anchor, now sits at its car's plot centre.
        BlockPos inA = carA.getPlot().getCenterBlock();
        BlockPos inB = carB.getPlot().getCenterBlock();
        // Compared as sets, so it does not matter which end is A and which is B.
        assertEquals(Set.of(carA.getUniqueId(), carB.getUniqueId()), Set.of(strand.subA, strand.subB));
        assertEquals(Set.of(inA, inB), Set.of(strand.localA, strand.localB));
        // The block entity at each plot centre is a cable holder that still holds the strand.
        assertTrue(((SteelCableHolder) level.getBlockEntity(inA)).holdsStrand(strand.id));
        assertTrue(((SteelCableHolder) level.getBlockEntity(inB)).holdsStrand(strand.id));
        // Two more ticks, so the strand must survive updates after the move and not only the move
        // itself.
        TestServer.tick(2);
        assertNotNull(SteelCableStrandManager.get(level).get(strand.id), "the cable lives on between the cars");
    }
}
