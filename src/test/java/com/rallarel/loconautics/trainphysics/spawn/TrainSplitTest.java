/*
 * Each test assembles a two-bogey car on a 40-block row: bogeys at X0+15 and X0+20, joined by a
 * line of stone at Y+2 from X0+15 to X0+20. One test breaks the stone at X0+17 inside the car's
 * plot. It expects the original train to keep its body and one bogey, and exactly one new train to
 * appear with a different body and one bogey. The other test destroys every block in the plot and
 * expects the body removed and the train unregistered. cleanUp removes the broken-off train, then
 * clears the row.
 */
package com.rallarel.loconautics.trainphysics.spawn;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A car broken in its middle comes apart into two cars, each on its own bogey; a car whose blocks are all gone goes. */
class TrainSplitTest {
    private static final int Y = 100;
    private static final int Z = 320;
    private static final int X0 = 9300;
    private static final int X1 = 9340;
    private static final ServerLevel LEVEL = TestServer.level();

    private SableTrain train;
    private SableTrain other;

    @AfterEach
    void cleanUp() {
        // The registry check skips a broken-off train that is no longer registered.
        if (other != null && SableTrainRegistry.get(other.id()) != null) SableTrainSpawner.remove(other);
        clearTrackRow(train, X0, X1, Y, Z);
    }

    private SableTrain twoBogeyCar(String name) {
        layTrack(X0, X1, Y, Z);
        BlockPos front = new BlockPos(X0 + 20, Y + 1, Z);
        BlockPos rear = front.offset(-5, 0, 0);
        for (BlockPos bogey : new BlockPos[] {front, rear})
            LEVEL.setBlock(bogey, AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
        for (int x = rear.getX(); x <= front.getX(); x++)
            LEVEL.setBlock(new BlockPos(x, Y + 2, Z), Blocks.STONE.defaultBlockState(), 3);
        SableTrain built = SableTrainSpawner.assembleAt(LEVEL, front, new Vec3(1, 0, 0), UUID.randomUUID(), name);
        assertNotNull(built);
        assertEquals(2, built.car().bogeys().size());
        TestServer.tick(2);
        return built;
    }

    /** The plot position of the car's block at a world position. */
    private static BlockPos inCar(ServerSubLevel car, double x, double y, double z) {
        // A car's blocks live in its plot, not at their world positions, so the world point is
        // carried through the inverse of the car's logical pose to find the plot block that sits
        // there now.
        return BlockPos.containing(car.logicalPose().transformPositionInverse(new Vec3(x, y, z)));
    }

    @Test
    void breakingACarsMiddleSplitsTheTrain() {
        train = twoBogeyCar("Broken Back");
        UUID body = train.car().subLevelId();
        // A copy of the registry taken before the break, so the new train can be found as the only
        // entry not in it.
        Set<SableTrain> before = Set.copyOf(SableTrainRegistry.all());
        ServerSubLevel car = SubLevelContainer.getContainer(LEVEL).getSubLevel(body);
        // Breaking X0+17 leaves X0+15 to 16 above the rear bogey and X0+18 to 20 above the front
        // one, two pieces no longer joined.
        LEVEL.destroyBlock(inCar(car, X0 + 17.5, Y + 2.5, Z + 0.5), false);
        TestServer.tick(2);

        // The original keeps its body id; the broken-off half must get a new one.
        assertEquals(body, train.car().subLevelId());
        assertEquals(1, train.car().bogeys().size(), "the original keeps one bogey");
        List<SableTrain> added = SableTrainRegistry.all().stream().filter(t -> !before.contains(t)).toList();
        assertEquals(1, added.size(), "the broken-off half became a train of its own");
        other = added.get(0);
        assertNotEquals(body, other.car().subLevelId());
        assertEquals(1, other.car().bogeys().size());
    }

    @Test
    void aCarWithNoBlocksLeftIsRemoved() {
        train = twoBogeyCar("Scrapped Whole");
        UUID body = train.car().subLevelId();
        ServerSubLevel car = SubLevelContainer.getContainer(LEVEL).getSubLevel(body);
        car.getPlot().destroyAllBlocks();
        TestServer.tick(2);
        assertTrue(car.isRemoved());
        assertNull(SableTrainRegistry.get(train.id()));
    }
}
