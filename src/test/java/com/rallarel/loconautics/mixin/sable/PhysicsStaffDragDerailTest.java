/*
 * Lays a track row, puts a car on it and makes a one-block stone body off to the side, then starts
 * a physics staff drag on each from its own player. Each player stands south of its target looking
 * north and 60 degrees up, so the drag pulls upward; after 40 ticks the car must be derailed by
 * lift and the body at least 2 blocks higher. finally stops both drags, removes the players, the
 * body and the track row whatever happened.
 */
package com.rallarel.loconautics.mixin.sable;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffAction;
import dev.simulated_team.simulated.index.SimItems;
import dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The physics staff drags a body toward where its player looks: a car pulled upward leaves the rail, a plain body rises. */
class PhysicsStaffDragDerailTest {
    /**
     * Track row at height Y and row Z from X0 to X1; the car sits at X0 + 20.
     */
    private static final int Y = 100, Z = 340, X0 = 9200, X1 = 9240;

    @Test
    void aCarDraggedUpwardByTheStaffDerailsWhileAPlainBodyRises() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        SableTrain train = TrainFixtures.car(level, new BlockPos(X0 + 20, Y + 1, Z), "Staffed");
        // The stone sits 10 blocks above the track and 20 blocks south of the car, away from the
        // rail.
        BlockPos stone = new BlockPos(X0 + 20, Y + 10, Z + 20);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        ServerSubLevel body = SubLevelAssemblyHelper.assembleBlocks(level, stone, List.of(stone),
                new BoundingBox3i(stone.getX(), stone.getY(), stone.getZ(), stone.getX(), stone.getY(), stone.getZ()));
        // Each player is four blocks south of its target, offset half a block to stand at block
        // centres.
        FakePlayer carPuller = puller(X0 + 20.5, Y + 1, Z + 4.5), bodyPuller = puller(X0 + 20.5, Y + 10, Z + 24.5);
        try {
            // Two ticks let the car settle on the rail, so any later derail comes from the drag.
            TestServer.tick(2);
            assertFalse(train.isDerailed());
            // The body's height before the drag, to measure how far it rose.
            double from = body.logicalPose().position().y();
            // Each looks 60 degrees up, north over what it grabs, for 40 ticks.
            NetworkRegistry.deliver(true, new PhysicsStaffActionPacket(PhysicsStaffAction.START_DRAG, train.car().subLevelId()), carPuller);
            // The car is named by its car's sub-level id and the plain body by its own id.
            NetworkRegistry.deliver(true, new PhysicsStaffActionPacket(PhysicsStaffAction.START_DRAG, body.getUniqueId()), bodyPuller);
            TestServer.tick(40);
            assertTrue(train.isDerailed(), "the staff pulled the car off the rail");
            assertTrue(train.derailedByLift());
            // More than 2 blocks of rise after 40 ticks; the message gives the rise measured.
            assertTrue(body.logicalPose().position().y() - from > 2, "the plain body rose: " + (body.logicalPose().position().y() - from));
        } finally {
            for (FakePlayer player : new FakePlayer[] {carPuller, bodyPuller}) {
                // STOP_DRAG takes no target id, and is sent before the player is removed.
                NetworkRegistry.deliver(true, new PhysicsStaffActionPacket(PhysicsStaffAction.STOP_DRAG, null), player);
                player.discard();
            }
            SubLevelContainer.getContainer(level).removeSubLevel(body, SubLevelRemovalReason.REMOVED);
            clearTrackRow(train, X0, X1, Y, Z);
        }
    }

    /** A player with the staff in hand at x, y, z looking north and 60 degrees up. */
    private static FakePlayer puller(double x, double y, double z) {
        FakePlayer player = ItemUseFixtures.fakePlayer("puller");
        player.setItemInHand(InteractionHand.MAIN_HAND, SimItems.PHYSICS_STAFF.asStack());
        // Yaw 180 faces north and pitch -60 looks 60 degrees up.
        player.moveTo(x, y, z, 180f, -60f);
        // The player is added to the level as an entity, which the drag packets are handled
        // against.
        TestServer.level().addFreshEntity(player);
        return player;
    }
}
