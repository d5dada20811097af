/*
 * Puts a straight track block inside a saved train's sub-level, has a deployer's player use a
 * track item on it through the server's block-use path, and checks that the use passes and the
 * item holds no connection start. The saved train is made and removed with the same number, 466,
 * and removal sits in finally so it runs even when an assertion fails.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TrackItemOnTrainTest {

    @Test
    void aDeployerOnATrainClickingTrackWithTrackStartsNoConnection() {
        ServerLevel level = TestServer.level();
        SableTrain train = TrainFixtures.savedTrain("Track Layer", 466);
        try {
            // The car's sub-level is found by the id the train's car records.
            ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
            // The block is written through the plot's embedded accessor, so (0, 2, 0) is relative
            // to the plot.
            sub.getPlot().getEmbeddedLevelAccessor().setBlock(new BlockPos(0, 2, 0),
                    AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 3);
            // The same offset from the plot's centre block gives the track's position in the
            // level, which the hit result needs.
            BlockPos track = sub.getPlot().getCenterBlock().offset(0, 2, 0);
            DeployerFakePlayer deployer = new DeployerFakePlayer(level);
            // The deployer stands one block above the centre of the track block it clicks.
            deployer.setPos(track.getX() + 0.5, track.getY() + 1, track.getZ() + 0.5);
            ItemStack stack = AllBlocks.TRACK.asStack();
            deployer.setItemInHand(InteractionHand.MAIN_HAND, stack);

            // The hit is on the top face at the block's centre, as a click from above would land.
            InteractionResult result = deployer.gameMode.useItemOn(deployer, level, stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(track), Direction.UP, track, false));

            // PASS means the track item did nothing with the clicked track.
            assertEquals(InteractionResult.PASS, result);
            // The stack carries no starting point for a track connection, so no connection was
            // begun.
            assertFalse(stack.has(AllDataComponents.TRACK_CONNECTING_FROM));
        } finally {
            TrainFixtures.removeSavedTrain(train, 466);
        }
    }
}
