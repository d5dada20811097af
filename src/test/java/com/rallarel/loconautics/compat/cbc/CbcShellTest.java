/*
 * Checks how Create Big Cannons shells hit things near a saved Sable train. A shell is fired
 * straight down into a placed stone, then another into the car's stone from the side, with a few
 * server ticks after each. The fire helper only positions, aims and spawns a shot. finally removes
 * the train and clears the ground stone, so later tests start from air at that position.
 */
package com.rallarel.loconautics.compat.cbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot.SolidShotProjectile;

/** A flying shell meets the blocks on its way, the world's and a car's in its plot. */
class CbcShellTest {

    @Test
    void aShellIntoTheGroundLeavesTheCarOnItsRailsAndOneAtItsSideDerailsIt() {
        ServerLevel level = TestServer.level();
        SableTrain train = TrainFixtures.savedTrain("Target", 464);
        // One block in z beside the train's row, 464, so the first shell lands next to the car,
        // not on it.
        BlockPos ground = new BlockPos(5005, 64, 465);
        level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        try {
            // Starts 6 blocks above the stone's centre and falls 4 per tick, so it reaches the
            // stone within 2 ticks. The 3-tick wait leaves one tick to spare.
            SolidShotProjectile intoTheGround = fire(level, Vec3.atCenterOf(ground).add(0, 6, 0), new Vec3(0, -4, 0));
            TestServer.tick(3);
            assertTrue(intoTheGround.isRemoved(), "the shell hit the ground");
            assertFalse(train.isDerailed());

            // At the car's stone from the south: the stone is kept in the car's plot.
            ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
            // Converts the stone's plot position into world coordinates with the sub-level's
            // logical pose, so the shell is aimed at where the car stands in the world.
            Vec3 stone = sub.logicalPose().transformPosition(Vec3.atCenterOf(sub.getPlot().getCenterBlock().above()));
            // Starts 6 blocks south of the stone and moves north at 4 per tick, reaching it within
            // the 3 ticks allowed.
            fire(level, stone.add(0, 0, 6), new Vec3(0, 0, -4));
            TestServer.tick(3);
            assertTrue(train.isDerailed(), "the shell at the car's side derailed it");
        } finally {
            TrainFixtures.removeSavedTrain(train, 464);
            level.setBlockAndUpdate(ground, Blocks.AIR.defaultBlockState());
        }
    }

    private static SolidShotProjectile fire(ServerLevel level, Vec3 at, Vec3 velocity) {
        SolidShotProjectile shot = CBCEntityTypes.SHOT.get().create(level);
        shot.setPos(at.x, at.y, at.z);
        shot.setDeltaMovement(velocity);
        // The result of addFreshEntity is not checked here. A shot that fails to join shows up as
        // the "hit the ground" assertion failing.
        level.addFreshEntity(shot);
        return shot;
    }
}
