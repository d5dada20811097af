/*
 * Drives cabs into other cars on one 100-block track and checks how the contact behaves. A cab
 * hitting a standing car must pass on speed without going through it. Raising the acceleration and
 * lowering the collision derail speed makes the same kind of hit derail a car. Two cabs driven
 * head-on must stop each other, and knuckle-coupled cars must keep their gap while pushed. cab and
 * car record every driver and train they make, so cleanUp can remove whatever is still registered
 * and clear the row.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.knuckle.KnuckleBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Cars driven into each other on one track: they touch, share their momentum, a hit too fast for the
 * contact to hold derails above the collision derail speed and, coupled, they keep their spacing.
 */
class CarriageContactTest {
    private static final int Y = 100;
    private static final int Z = 1500;
    private static final int X0 = 11000;
    private static final int X1 = 11100;

    /**
     * Trains go in whether or not they are later derailed, coupled or removed; cleanUp checks the
     * registry first.
     */
    private final List<SableTrain> trains = new ArrayList<>();
    private final List<Cabs.Driver> drivers = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        drivers.forEach(Cabs.Driver::leave);
        for (SableTrain train : trains)
            if (SableTrainRegistry.get(train.id()) != null) SableTrainSpawner.remove(train);
        // Passing null clears the row without naming a single train, because several trains share
        // it.
        clearTrackRow(null, X0, X1, Y, Z);
    }

    @Test
    void aCabDrivenIntoAStandingCarPassesItsMomentumOnAndDoesNotPassThrough() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        SableTrain rammer = cab(level, X0 + 20, Direction.EAST);
        // Twelve blocks ahead of the rammer's bogey.
        SableTrain standing = car(level, new BlockPos(X0 + 32, Y + 1, Z), null);

        double before = 0;
        // The loop stops on the first tick the standing car moves. before then holds the rammer's
        // speed from the tick just before contact, so the momentum check compares speeds across
        // that one hit.
        for (int i = 0; i < 400 && standing.speed() == 0; i++) {
            before = rammer.speed();
            TestServer.tick(1);
        }
        assertTrue(before > 0.05, "the cab came in driven: " + before);
        assertTrue(standing.speed() > 0, "the standing car was set moving");
        assertTrue(rammer.speed() < before, "the rammer gave up speed: " + rammer.speed() + " of " + before);
        TestServer.tick(40);
        assertTrue(x(standing) - x(rammer) > 2, "the rammer pushes the car ahead of it, it does not pass through");
        assertFalse(rammer.isDerailed() || standing.isDerailed());
    }

    @Test
    void aCabDrivenFastIntoAStandingCarAboveTheCollisionDerailSpeedDerails() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        double derailSpeed = LoconauticsConfig.DERAIL_COLLISION_SPEED.get();
        double acceleration = LoconauticsConfig.DYNAMICS_BASE_ACCELERATION.get();
        // The old values are kept and restored in finally, since the config is shared with every
        // other test. A 1.0 derail speed and a base acceleration of 1000 make a hit over a
        // 91-block run-up fast enough to derail.
        LoconauticsConfig.DERAIL_COLLISION_SPEED.set(1.0);
        LoconauticsConfig.DYNAMICS_BASE_ACCELERATION.set(1000.0);
        try {
            SableTrain rammer = cab(level, X0 + 4, Direction.EAST);
            SableTrain standing = car(level, new BlockPos(X0 + 95, Y + 1, Z), null);
            for (int i = 0; i < 300 && !rammer.isDerailed() && !standing.isDerailed(); i++) TestServer.tick(1);
            // drivers.get(0) is the rammer's driver, since the cab was made first, and it must
            // hear exactly one collision line.
            assertEquals(1, drivers.get(0).heard("Collided with"));
            assertTrue(rammer.isDerailed() || standing.isDerailed(), "the hit derailed a car");
            // The derailment must come from the hit, not from running off an end.
            assertFalse(rammer.derailedAtTrackEnd() || standing.derailedAtTrackEnd());
        } finally {
            LoconauticsConfig.DERAIL_COLLISION_SPEED.set(derailSpeed);
            LoconauticsConfig.DYNAMICS_BASE_ACCELERATION.set(acceleration);
        }
    }

    @Test
    void twoCabsDrivenAtEachOtherMeetAndHoldEachOther() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        SableTrain east = cab(level, X0 + 20, Direction.EAST);
        // The cabs' bogeys start 24 blocks apart and face each other.
        SableTrain west = cab(level, X0 + 44, Direction.WEST);

        double fastest = 0;
        for (int i = 0; i < 250; i++) {
            TestServer.tick(1);
            // The min of the two speeds only rises once both are moving, so fastest measures the
            // slower of the two approaches.
            fastest = Math.max(fastest, Math.min(east.speed(), west.speed()));
        }
        assertTrue(fastest > 0.1, "both came on driven: " + fastest);
        assertTrue(x(west) - x(east) > 2, "they meet without passing through each other");
        assertTrue(east.speed() < 0.02 && west.speed() < 0.02, "they hold each other: " + east.speed() + ", " + west.speed());
        assertFalse(east.isDerailed() || west.isDerailed());
    }

    @Test
    void coupledCarsKeepTheirSpacingWhenPushed() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos front = new BlockPos(X0 + 20, Y + 1, Z);
        // The knuckle is placed before the cab is built so that it is assembled into the pusher's
        // car, at the pusher's east end.
        knuckle(level, front, Direction.EAST);
        SableTrain pusher = cab(level, front.getX(), Direction.EAST);
        // The pushed car's knuckle looks west toward the pusher's.
        SableTrain pushed = car(level, new BlockPos(X0 + 28, Y + 1, Z), Direction.WEST);
        KnuckleBlockEntity coupler = SubLevelBlocks.find(SableTrainSpawner.carBody(pusher), KnuckleBlockEntity.class);

        for (int i = 0; i < 400 && !coupler.isConnected(); i++) TestServer.tick(1);
        assertTrue(coupler.isConnected(), "the knuckles met and coupled");
        // Ten ticks let the coupling settle before the gap is measured; the gap must then stay
        // within 0.1 over the next sixty ticks.
        TestServer.tick(10);
        double gap = x(pushed) - x(pusher);
        TestServer.tick(60);
        assertTrue(pushed.speed() > 0.02, "the pushed car rolls ahead: " + pushed.speed());
        assertEquals(gap, x(pushed) - x(pusher), 0.1, "the coupling holds the cars apart");
    }

    /** A cab at x whose front faces {@code ahead}, its driver holding forward. */
    private SableTrain cab(ServerLevel level, int x, Direction ahead) {
        Cabs.Driver driver = Cabs.driver(level);
        drivers.add(driver);
        SableTrain train = Cabs.build(level, new BlockPos(x, Y + 1, Z), ahead, driver.getUUID(), "Cab " + x);
        trains.add(train);
        Cabs.takeControls(driver, train);
        // Forward is held from the start, so every cab comes on driven.
        driver.zza = 1;
        return train;
    }

    /** A plain car: a bogey under two stone blocks, with a knuckle at the end toward {@code knuckle} when given. */
    private SableTrain car(ServerLevel level, BlockPos bogey, Direction knuckle) {
        TrainFixtures.bogeyWithStone(level, bogey);
        if (knuckle != null) knuckle(level, bogey, knuckle);
        else level.setBlock(bogey.above().relative(Direction.WEST), Blocks.STONE.defaultBlockState(), 3);
        // Every plain car is assembled heading +x, whatever its knuckle faces.
        SableTrain train = SableTrainSpawner.assembleAt(level, bogey, new Vec3(1, 0, 0), UUID.randomUUID(), "Car " + bogey.getX());
        trains.add(train);
        return train;
    }

    /** A knuckle two blocks toward {@code side} from above the bogey, on a stone between. */
    private static void knuckle(ServerLevel level, BlockPos bogey, Direction side) {
        level.setBlock(bogey.above().relative(side), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(bogey.above().relative(side, 2),
                LoconauticsRegistries.KNUCKLE.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, side), 3);
    }

    private static double x(SableTrain train) {
        return SubLevelData.position(SableTrainSpawner.carBody(train)).x;
    }
}
