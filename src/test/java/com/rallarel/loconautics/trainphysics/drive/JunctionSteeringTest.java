/*
 * Lays a 60-block east-west row and a north-south branch that starts 9 blocks east and 9 north of
 * the junction block J. A fake player then uses a track stack on the row at J and then on the
 * branch's first block, and the test checks that the two track block entities now list each other.
 * The graph node at the junction must have three connections. A cab has its left lever and its
 * body's bearing axle set to one frequency pair and is driven forward with left input. Its bogey
 * must reach 12 blocks north of the row without derailing, centred on the branch.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackShape;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A player lays a curve from the middle of a straight line to a branch, and a cab steered left takes the branch. */
class JunctionSteeringTest {
    private static final int Y = 100;
    private static final int Z = 2100;
    private static final int X0 = 12000;
    private static final int X1 = 12060;
    /**
     * The junction block sits midway along the 60-block row.
     */
    private static final int J = X0 + 30;

    @Test
    void aCurveLaidWithTrackInHandMakesAJunctionThatACabSteeredLeftTakes() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos branch = new BlockPos(J + 9, Y, Z - 9);
        // 32 north-south track blocks from Z-9 up to Z-40; smaller z is north.
        for (int z = Z - 9; z >= Z - 40; z--)
            level.setBlock(new BlockPos(J + 9, Y, z), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.ZO), 3);
        // One tick so the placed track is processed before the curve is laid from it.
        TestServer.tick(1);
        Cabs.Driver driver = Cabs.driver(level);
        SableTrain train = null;
        try {
            ItemStack track = AllBlocks.TRACK.asStack(64);
            // Two uses of the same stack, first on the row and then on the branch end; the
            // assertions below confirm the curve joined them.
            ItemUseFixtures.useOn(ItemUseFixtures.fakePlayer("layer"), track, new BlockPos(J, Y, Z));
            ItemUseFixtures.useOn(ItemUseFixtures.fakePlayer("layer"), track, branch);
            assertTrue(((TrackBlockEntity) level.getBlockEntity(new BlockPos(J, Y, Z))).getConnections().containsKey(branch));
            assertTrue(((TrackBlockEntity) level.getBlockEntity(branch)).getConnections().containsKey(new BlockPos(J, Y, Z)));
            TrackNodeLocation junction = new TrackNodeLocation(J + 1, Y, Z + .5).in(level);
            // Picks whichever network holds the junction node; orElseThrow fails the test when
            // none does.
            TrackGraph graph = Create.RAILWAYS.trackNetworks.values().stream().filter(g -> g.locateNode(junction) != null)
                    .findFirst().orElseThrow();
            assertEquals(3, graph.getConnectionsFrom(graph.locateNode(junction)).size(), "back, straight on and the curve");

            // Ten blocks in from the west end, facing east, so the junction lies 20 blocks ahead.
            train = Cabs.build(level, new BlockPos(X0 + 10, Y + 1, Z), Direction.EAST, driver.getUUID(), "Branch Line");
            // The cab's left lever reaches the bearing axle on one frequency pair.
            ItemStack a = new ItemStack(Items.LAPIS_LAZULI), b = new ItemStack(Items.AMETHYST_SHARD);
            // The same two items on both sides pair the cab's left lever with the axle, so left
            // input reaches the wheels.
            Cabs.controller(train).setLeftFrequency(a, b);
            SubLevelBlocks.find(SableTrainSpawner.carBody(train), BearingAxleBlockEntity.class).setLeftFrequency(a, b);
            Cabs.takeControls(driver, train);
            driver.zza = 1;
            // A positive xxa is the left sideways input, which the lever passes on as left
            // steering.
            driver.xxa = 1;
            RailCarriage rail = train.car().bogeys().get(0).rail();
            // Ticks until the bogey centre is 12 blocks north of the row, at most 600 ticks.
            for (int i = 0; i < 600 && rail.center().z > Z - 12; i++) TestServer.tick(1);
            assertFalse(train.isDerailed(), "derailed at " + rail.center() + " speed " + train.speed() + " " + train.derailedAtTrackEnd());
            assertTrue(rail.center().z <= Z - 12, "steered left: north up the branch, at " + rail.center());
            // J+9.5 is the middle of the branch's block column at J+9, held to a thousandth of a
            // block.
            assertEquals(J + 9.5, rail.center().x, 1e-3);
        } finally {
            driver.leave();
            // train may still be null here if building failed.
            clearTrackRow(train, X0, X1, Y, Z);
            // Clears the box from the branch's far end up to two blocks above its start.
            ItemUseFixtures.clearBlocks(new BlockPos(J + 9, Y, Z - 40), branch.above(2));
        }
    }
}
