/*
 * Builds a cab at X0+4 with a knuckle two blocks east of it, and 26 blocks east a standing
 * one-bogey wagon with a knuckle two blocks west, so the knuckles face each other. Debug commands
 * lower the collision derail speed to 1.0 and raise the base acceleration to 1000, so the cab is
 * far past that speed when it hits. Forward driving runs until either car derails or 300 ticks
 * pass. Exactly one "Collided with" message must then reach the driver, and a car must be
 * derailed. The finally block resets both settings to default before clearing the row, so later
 * tests see the usual values.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * A cab driven into a standing car at about 9.4 blocks/s, well above the collision derail speed set
 * through the command, both carrying knuckles toward each other: the knuckles meet first.
 */
class KnuckledHitTest {
    private static final int Y = 100;
    private static final int Z = 1540;
    private static final int X0 = 11000;
    private static final int X1 = 11100;

    @Test
    void aFastHitBetweenKnuckledCarsDerailsAboveTheCollisionDerailSpeed() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        Cabs.Driver driver = Cabs.driver(level);
        SableTrain rammer = null, standing = null;
        try {
            BlockPos front = new BlockPos(X0 + 4, Y + 1, Z);
            knuckle(level, front, Direction.EAST);
            rammer = Cabs.build(level, front, Direction.EAST, driver.getUUID(), "Knuckled Rammer");
            BlockPos bogey = new BlockPos(X0 + 30, Y + 1, Z);
            TrainFixtures.bogeyWithStone(level, bogey);
            knuckle(level, bogey, Direction.WEST);
            // The wagon is assembled at its bogey with an east-pointing vector, so its knuckle
            // faces the oncoming cab.
            standing = SableTrainSpawner.assembleAt(level, bogey, new Vec3(1, 0, 0), UUID.randomUUID(), "Knuckled Wagon");
            Cabs.takeControls(driver, rammer);
            driver.zza = 1;
            // Both settings are changed before the first tick with the lever forward, so the whole
            // run uses them.
            TestServer.run("/dbgloco config track derailment_collisionDerailSpeed 1.0");
            TestServer.run("/dbgloco config train dynamics_baseAcceleration 1000.0");
            for (int i = 0; i < 300 && !rammer.isDerailed() && !standing.isDerailed(); i++) TestServer.tick(1);
            // One message means the knuckles met once; the heard log is shown on failure.
            assertEquals(1, driver.heard("Collided with"), driver.heard.toString());
            assertTrue(rammer.isDerailed() || standing.isDerailed(), "the hit derailed a car");
        } finally {
            TestServer.run("/dbgloco config track derailment_collisionDerailSpeed default");
            TestServer.run("/dbgloco config train dynamics_baseAcceleration default");
            driver.leave();
            // Either train may be null if setup failed partway; each is cleared from the same row.
            for (SableTrain train : new SableTrain[] {rammer, standing}) clearTrackRow(train, X0, X1, Y, Z);
        }
    }

    /** A knuckle two blocks toward {@code side} from above the bogey, on a stone between. */
    private static void knuckle(ServerLevel level, BlockPos bogey, Direction side) {
        // With a bogey at (X0+30, Y+1, Z) and side WEST, the stone goes to (X0+29, Y+2, Z) and the
        // knuckle to (X0+28, Y+2, Z), facing west.
        level.setBlock(bogey.above().relative(side), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(bogey.above().relative(side, 2),
                LoconauticsRegistries.KNUCKLE.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, side), 3);
    }
}
