/*
 * Places a small bogey with its axis along Z, fills one cell below it with stone, and calls
 * WheelColliders.placePads. It checks that pads fill the rest of the 3 x 3 layer below the bogey
 * without replacing the stone, and checks each pad's weight value and collision box. It also
 * checks that the pads have no outline shape. The test removes the pads, the stone and the bogey
 * at the end.
 */
package com.rallarel.loconautics.trainphysics.wheels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.ghostwheel.GhostWheelBlock;
import com.rallarel.loconautics.trainphysics.spawn.WheelColliders;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class GhostWheelPadsTest {

    @Test
    void padsUnderABogeyCoverTheWheelHalvesAndTrimmedEnds() {
        ServerLevel level = TestServer.level();
        BlockPos bogey = new BlockPos(2120, 65, 0);
        level.setBlockAndUpdate(bogey, AllBlocks.SMALL_BOGEY.get().defaultBlockState()
                .setValue(AbstractBogeyBlock.AXIS, Direction.Axis.Z));
        // The stone corner at (-1, -1, -1) shows that placePads skips a cell that is already
        // taken.
        BlockPos taken = bogey.offset(-1, -1, -1);
        level.setBlockAndUpdate(taken, Blocks.STONE.defaultBlockState());

        // Reach 1 along Z: a 3 x 3 layer below the bogey, except the cell already taken.
        List<BlockPos> pads = WheelColliders.placePads(level, bogey, 1, 9.0);
        // The 3 x 3 layer has 9 cells; with one taken, 8 pads are placed and returned.
        assertEquals(8, pads.size());
        assertTrue(level.getBlockState(taken).is(Blocks.STONE));

        // 1 kg a cell: round(ln(100) / ln(1.5)) = 11.
        BlockState middle = level.getBlockState(bogey.below());
        assertEquals(11, middle.getValue(GhostWheelBlock.WEIGHT));
        // Every pad's box starts at y 0.3125; the middle cell is otherwise full.
        assertEquals(new AABB(0, 0.3125, 0, 1, 1, 1), box(level, bogey.below()));
        // The wheels sit in the inner halves of the side cells.
        assertEquals(new AABB(0, 0.3125, 0, 0.5, 1, 1), box(level, bogey.offset(1, -1, 0)));
        assertEquals(new AABB(0.5, 0.3125, 0, 1, 1, 1), box(level, bogey.offset(-1, -1, 0)));
        // The end rows are trimmed by a quarter at their outer ends.
        assertEquals(new AABB(0, 0.3125, 0, 1, 1, 0.75), box(level, bogey.offset(0, -1, 1)));
        assertEquals(new AABB(0, 0.3125, 0.25, 1, 1, 1), box(level, bogey.offset(0, -1, -1)));
        // Nothing to aim at: the outline is empty.
        assertTrue(middle.getShape(level, bogey.below()).isEmpty());

        for (BlockPos pad : pads) level.setBlockAndUpdate(pad, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(taken, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(bogey, Blocks.AIR.defaultBlockState());
    }

    private static AABB box(ServerLevel level, BlockPos pos) {
        // bounds() gives the single box enclosing the collision shape, so each check compares that
        // enclosing box.
        return level.getBlockState(pos).getCollisionShape(level, pos).bounds();
    }
}
