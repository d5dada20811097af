/*
 * Puts straight track along x two blocks over a turntable bearing, assembles it, then requests a
 * 90-degree turn through the fixture that sends the screen's packet. The plate's yaw is sampled
 * after 10 ticks and again after 25. The sub-level's pose must then follow the bearing's target
 * angle, turn the rail direction from x to z, and keep up pointing up. It must also map the
 * track's plot block back over the bearing.
 */
package com.rallarel.loconautics.content.turntablebearing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The screen's packet sets a turn, and the bearing's motor turns the plate's body with the track on it. */
class TurntablePlateTurnTest {

    @Test
    void aTurnSetThroughTheScreensPacketTurnsThePlateWithItsTrack() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(2130, 64, 0);
        TurntableBearingBlockEntity bearing = TrainFixtures.turntable(level, pos);
        // The test treats this shape's rail direction as the x axis, so after a quarter turn it
        // should lie along z.
        level.setBlockAndUpdate(pos.above(2), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO));
        TrainFixtures.spinCog(bearing);
        assertTrue(bearing.isAssembled());
        SubLevel plate = SubLevelContainer.getContainer(level).getSubLevel(bearing.getSubLevelID());
        // In the plot, the track sits two above the plate, just as it stood two above the bearing
        // in the world.
        BlockPos track = bearing.getPlatePos().above(2);
        assertTrue(level.getBlockState(track).is(AllBlocks.TRACK.get()));

        TrainFixtures.turnPlate(level, pos, 90);
        TestServer.tick(10);
        double halfway = TrainFixtures.yaw(plate);
        TestServer.tick(15);

        // The plate turned with its target, about the bearing's axis, and the track on it now runs along z.
        assertEquals(90.0, Math.abs(bearing.getTargetAngleDegrees()), 1e-3);
        assertEquals(bearing.getTargetAngleDegrees(), TrainFixtures.yaw(plate), 1e-3);
        // The band from 30 to 60 degrees shows that the turn moves gradually over ticks instead of
        // jumping to its target.
        assertTrue(Math.abs(halfway) > 30 && Math.abs(halfway) < 60, "turned part way after 10 ticks: " + halfway);
        Vector3d rail = plate.logicalPose().transformNormal(new Vector3d(1, 0, 0));
        assertEquals(1.0, Math.abs(rail.z), 1e-6);
        Vector3d up = plate.logicalPose().transformNormal(new Vector3d(0, 1, 0));
        assertEquals(1.0, up.y, 1e-6);
        // The plate's block under the track stays above the bearing.
        Vector3d over = plate.logicalPose().transformPosition(new Vector3d(track.getX() + 0.5, track.getY() + 0.5, track.getZ() + 0.5));
        // The track's centre in plot coordinates maps to 2130.5, 66.5, 0.5, the centre of
        // pos.above(2), so the plate turns about the bearing's vertical axis without drifting.
        assertEquals(new Vector3d(2130.5, 66.5, 0.5).distance(over), 0.0, 1e-6);

        bearing.disassemble();
        for (BlockPos p : new BlockPos[] {pos.relative(Direction.EAST), pos.above(2), pos.above(), pos})
            level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
    }
}
