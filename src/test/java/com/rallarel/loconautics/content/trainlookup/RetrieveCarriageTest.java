/*
 * Builds three one-bogey carriages on a stretch of track and couples them by their knuckles. Each
 * knuckle pair is set by hand, in both directions. The test checks that the consist chain from car
 * 0 has car 1 second. A permission-4 command source that carries the player then runs
 * "/loconautics retrieve "Rake Car 0" 2". Only the middle car leaves the train registry, and the
 * player's first slot holds the creative train relocator. The finally block clears every assembled
 * car and the track row.
 */
package com.rallarel.loconautics.content.trainlookup;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.knuckle.KnuckleBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** /loconautics retrieve of one carriage out of three coupled by knuckles. */
class RetrieveCarriageTest {
    /**
     * The track stretch from X0 to X1 lies at height Y and row Z.
     */
    private static final int Y = 100;
    private static final int Z = 1460;
    private static final int X0 = 13000;
    private static final int X1 = 13040;

    @Test
    void retrievingTheMiddleCarriageTakesThatCarAndLeavesTheOthers() {
        ServerLevel level = TestServer.level();
        // Track is laid before the cars, so each car is assembled on rails.
        layTrack(X0, X1, Y, Z);
        List<SableTrain> cars = new ArrayList<>();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "shunter"));
        try {
            // The bogeys stand at x 13010, 13015 and 13020. With knuckles 2 blocks either side,
            // car 0's east knuckle is at 13012 and car 1's west knuckle is at 13013.
            for (int i = 0; i < 3; i++) cars.add(car(level, new BlockPos(X0 + 10 + 5 * i, Y + 1, Z), "Rake Car " + i));
            couple(cars.get(0), cars.get(1));
            couple(cars.get(1), cars.get(2));
            // The chain follows the knuckle links from car 0, so index 1 is the carriage the
            // command names as 2.
            List<UUID> chain = TrainConsist.orderedChain(level, cars.get(0).car().subLevelId());
            assertEquals(cars.get(1).car().subLevelId(), chain.get(1), "the middle car is carriage 2");

            player.moveTo(X0 + 15, Y + 2, Z + 2, 0f, 0f);
            // The source carries the player entity, which the command needs to hand out the
            // relocator, and permission level 4.
            TestServer.server().getCommands().performPrefixedCommand(new CommandSourceStack(player, player.position(), Vec2.ZERO,
                    level, 4, "shunter", Component.literal("shunter"), TestServer.server(), player),
                    "/loconautics retrieve \"Rake Car 0\" 2");

            // The retrieved car is gone from the registry, while both outer cars stay.
            assertNull(SableTrainRegistry.get(cars.get(1).id()), "the middle car was retrieved");
            assertNotNull(SableTrainRegistry.get(cars.get(0).id()));
            assertNotNull(SableTrainRegistry.get(cars.get(2).id()));
            // Slot 0 is the first inventory slot of a player whose inventory started empty.
            assertEquals(LoconauticsRegistries.CREATIVE_TRAIN_RELOCATOR.get(), player.getInventory().getItem(0).getItem());
        } finally {
            // Every assembled car is cleared, even when an assertion failed partway.
            for (SableTrain car : cars) clearTrackRow(car, X0, X1, Y, Z);
        }
    }

    /** A bogey under a stone deck with a knuckle at each end. */
    private static SableTrain car(ServerLevel level, BlockPos bogey, String name) {
        // The bogey goes down first, then stone and knuckles on each side one level above it,
        // before assembly along +x.
        TrainFixtures.bogeyWithStone(level, bogey);
        for (Direction side : new Direction[] {Direction.WEST, Direction.EAST}) {
            level.setBlock(bogey.above().relative(side), Blocks.STONE.defaultBlockState(), 3);
            // Each knuckle faces outward, the way its side points.
            level.setBlock(bogey.above().relative(side, 2),
                    LoconauticsRegistries.KNUCKLE.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, side), 3);
        }
        return SableTrainSpawner.assembleAt(level, bogey, new Vec3(1, 0, 0), UUID.randomUUID(), name);
    }

    /** Couples the east knuckle of one car to the west knuckle of the next, as meeting knuckles do. */
    private static void couple(SableTrain west, SableTrain east) {
        // Both knuckles are set, each holding the other car's sub-level id and the other knuckle's
        // position.
        KnuckleBlockEntity a = knuckle(west, Direction.EAST), b = knuckle(east, Direction.WEST);
        a.setConnection(east.car().subLevelId(), b.getBlockPos());
        b.setConnection(west.car().subLevelId(), a.getBlockPos());
    }

    private static KnuckleBlockEntity knuckle(SableTrain car, Direction facing) {
        // Finds the knuckle by facing among the car body's block entities, and throws if there is
        // none.
        return SubLevelBlocks.findAll(SableTrainSpawner.carBody(car), KnuckleBlockEntity.class).stream()
                .filter(k -> k.getBlockState().getValue(HorizontalDirectionalBlock.FACING) == facing).findFirst().orElseThrow();
    }
}
