/*
 * Checks that a cable follows its knuckle when the knuckle is moved the way Sable moves blocks.
 * The move is replayed by hand: a support block, a copy of the knuckle's state at the new spot, a
 * call to afterMove with old and new positions, and only then removal of the old block. The test
 * then checks the strand's end, the holder at the new spot, the strand manager, the rope, the
 * other knuckle and the end points.
 */
package com.rallarel.loconautics.common.strand;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.StrandFixtures.knuckle;
import static com.rallarel.loconautics.StrandFixtures.stringCable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.knuckle.KnuckleBlock;
import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StrandRemapTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("mover");

    @AfterEach
    void clear() {
        // Clears z 9 through 13, covering the knuckles at z 10, the support at z 11 and the moved
        // knuckle at z 12.
        clearRow(4410, new BlockPos(4400, 64, 9), new BlockPos(4400, 64, 10), new BlockPos(4400, 64, 11),
                new BlockPos(4400, 64, 12), new BlockPos(4400, 64, 13));
    }

    @Test
    void cableFollowsAKnuckleMovedElsewhere() {
        BlockPos a = knuckle(player, 4400, 10);
        BlockPos b = knuckle(player, 4404, 10);
        SteelCableStrand strand = stringCable(player, a, b);
        TestServer.tick(2);

        // the knuckle moves two blocks south: Sable copies it, tells the block, then clears the old spot
        BlockPos moved = b.relative(Direction.SOUTH, 2);
        BlockState state = level.getBlockState(b);
        // The stone goes just north of the new spot, at z 11, as a support for the moved knuckle.
        level.setBlock(moved.relative(Direction.NORTH), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(moved, state, 3);
        ((KnuckleBlock) state.getBlock()).afterMove(level, level, state, b, moved);
        level.removeBlock(b, false);

        // Either end may be the moved one, depending on how the strand stored its ends.
        assertTrue(strand.localA.equals(moved) || strand.localB.equals(moved));
        assertTrue(((SteelCableHolder) level.getBlockEntity(moved)).holdsStrand(strand.id));
        TestServer.tick(2);
        assertNotNull(SteelCableStrandManager.get(level).get(strand.id));
        var rope = SteelCableRopeManager.get(level).get(strand.id);
        assertTrue(rope.isActive());
        // The other knuckle still holds this strand, so it cannot take a new one.
        assertFalse(((SteelCableHolder) level.getBlockEntity(a)).canAttachStrand());
        // The moved end is 2 blocks further south than the other, so the last point's z should be
        // about the first point's z plus 2, within 0.5.
        assertEquals(strand.points.get(strand.points.size() - 1).z, strand.points.get(0).z + 2, 0.5);
    }
}
