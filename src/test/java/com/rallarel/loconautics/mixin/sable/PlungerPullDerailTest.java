/*
 * Assembles a two-bogey car on a track row, places a plunger launcher 12 blocks south of it,
 * powers it with a redstone block to fire a plunger into the car, then cuts the power so the line
 * reels in. The loop ticks one at a time for at most 40 ticks and stops as soon as the car
 * derails, then asserts the derail came from a lift. The train field links the test to cleanup,
 * which discards every launched plunger, clears the launcher blocks and clears the track row even
 * after a failure.
 */
package com.rallarel.loconautics.mixin.sable;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import dev.simulated_team.simulated.content.entities.launched_plunger.LaunchedPlungerEntity;
import dev.simulated_team.simulated.index.SimBlocks;
import java.util.UUID;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A plunger a launcher fires into a car, its line reeled in taut across the track, lifts the car off the rail. */
class PlungerPullDerailTest {
    private static final int Y = 100;
    private static final int Z = 300;
    private static final int X0 = 9200;
    private static final int X1 = 9240;

    /**
     * Set by the test and read by cleanUp to clear the row with the train on it.
     */
    private SableTrain train;
    /**
     * The launcher sits at deck height, 12 blocks south of the track row and two west of the front
     * bogey.
     */
    private final BlockPos launcher = new BlockPos(X0 + 18, Y + 2, Z + 12);

    @AfterEach
    void cleanUp() {
        for (Entity entity : TestServer.level().getAllEntities())
            if (entity instanceof LaunchedPlungerEntity plunger) plunger.discard();
        // The box runs from the launcher to the block south and east of it, taking in the stone
        // south of it and the redstone east of it.
        ItemUseFixtures.clearBlocks(launcher, launcher.relative(Direction.SOUTH).relative(Direction.EAST));
        clearTrackRow(train, X0, X1, Y, Z);
    }

    @Test
    void aTautPlungerLineAcrossTheTrackDerailsTheCar() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos front = new BlockPos(X0 + 20, Y + 1, Z);
        // The rear bogey is five blocks behind the front, both turned along x.
        BlockPos rear = front.offset(-5, 0, 0);
        for (BlockPos bogey : new BlockPos[] {front, rear})
            level.setBlock(bogey, AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
        // A stone deck at Y + 2 covers the car from rear to front.
        for (int x = rear.getX(); x <= front.getX(); x++)
            level.setBlock(new BlockPos(x, Y + 2, Z), Blocks.STONE.defaultBlockState(), 3);
        train = SableTrainSpawner.assembleAt(level, front, new Vec3(1, 0, 0), UUID.randomUUID(), "Plunged");
        assertNotNull(train);
        // Two ticks let the car settle, so it starts on the rail.
        TestServer.tick(2);
        assertFalse(train.isDerailed());

        // a launcher 12 blocks off the track, facing it, fires a plunger into the deck's side when powered
        FakePlayer player = ItemUseFixtures.fakePlayer("launcher");
        // The launcher is placed against the north face of a stone block south of its spot, so it
        // lands at the launcher position.
        ItemUseFixtures.placeOnStone(player, SimBlocks.PLUNGER_LAUNCHER.get().asItem(), launcher.relative(Direction.SOUTH), Direction.NORTH);
        // A redstone block beside the launcher powers it and fires the plunger.
        level.setBlock(launcher.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        // At least one launched plunger must exist in the level.
        assertTrue(StreamSupport.stream(level.getAllEntities().spliterator(), false).anyMatch(e -> e instanceof LaunchedPlungerEntity),
                "the plunger flew");

        // unpowered, the launcher reels the line in until it pulls the car
        level.setBlock(launcher.relative(Direction.EAST), Blocks.AIR.defaultBlockState(), 3);
        // Stops ticking as soon as the car derails, or after 40 ticks.
        for (int i = 0; i < 40 && !train.isDerailed(); i++) TestServer.tick(1);
        assertTrue(train.isDerailed(), "the line pulled the car off the rail");
        assertTrue(train.derailedByLift());
    }
}
