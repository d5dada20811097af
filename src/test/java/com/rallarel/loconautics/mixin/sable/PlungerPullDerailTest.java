package com.rallarel.loconautics.mixin.sable;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.entities.launched_plunger.LaunchedPlungerEntity;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A plunger stuck in a car, its line pulled taut across the track, lifts the car off the rail. */
class PlungerPullDerailTest {
    private static final int Y = 100;
    private static final int Z = 300;
    private static final int X0 = 9200;
    private static final int X1 = 9240;

    private SableTrain train;
    private LaunchedPlungerEntity plunger;

    @AfterEach
    void cleanUp() {
        if (plunger != null) plunger.discard();
        clearTrackRow(train, X0, X1, Y, Z);
    }

    @Test
    void aTautPlungerLineAcrossTheTrackDerailsTheCar() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos front = new BlockPos(X0 + 20, Y + 1, Z);
        BlockPos rear = front.offset(-5, 0, 0);
        for (BlockPos bogey : new BlockPos[] {front, rear})
            level.setBlock(bogey, AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
        for (int x = rear.getX(); x <= front.getX(); x++)
            level.setBlock(new BlockPos(x, Y + 2, Z), Blocks.STONE.defaultBlockState(), 3);
        train = SableTrainSpawner.assembleAt(level, front, new Vec3(1, 0, 0), UUID.randomUUID(), "Plunged");
        assertNotNull(train);
        TestServer.tick(2);
        assertFalse(train.isDerailed());

        // the plunger sticks in the deck's side; its launcher stands 12 blocks off the track with 2 blocks of line out
        ServerSubLevel car = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
        Vec3 stuck = car.logicalPose().transformPositionInverse(new Vec3(front.getX() - 2 + 0.5, Y + 2.5, Z + 1));
        plunger = new LaunchedPlungerEntity(level, new BlockPos(front.getX() - 2, Y + 2, Z + 12), 2.0);
        plunger.setPos(stuck.x, stuck.y, stuck.z);
        level.addFreshEntity(plunger);

        for (int i = 0; i < 20 && !train.isDerailed(); i++) TestServer.tick(1);
        assertTrue(train.isDerailed(), "the line pulled the car off the rail");
        assertTrue(train.derailedByLift());
    }
}
