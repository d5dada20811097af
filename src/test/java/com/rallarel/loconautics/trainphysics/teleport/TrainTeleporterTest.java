/*
 * Lays a short track row, builds one car on it, and runs the teleport debug command with the car's
 * sub-level id and a target point. The test checks the command's last feedback line and that the
 * body ends up near the point. The AfterEach step clears the row using the train field, so cleanup
 * runs even when an assertion fails.
 */
package com.rallarel.loconautics.trainphysics.teleport;

import static com.rallarel.loconautics.TrainFixtures.clearTrackRow;
import static com.rallarel.loconautics.TrainFixtures.layTrack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /dbgloco teleport moves a train (its whole chain) to a point. */
class TrainTeleporterTest {
    private static final int Y = 100, Z = 800, X0 = 6000, X1 = 6040;
    /**
     * Kept as a field so cleanUp can hand the train to clearTrackRow after the test ends.
     */
    private SableTrain train;

    @AfterEach
    void cleanUp() {
        clearTrackRow(train, X0, X1, Y, Z);
    }

    @Test
    void teleportCommandDropsTheTrainAtThePoint() {
        ServerLevel level = TestServer.level();
        layTrack(X0, X1, Y, Z);
        BlockPos bogey = new BlockPos(X0 + 10, Y + 1, Z);
        train = TrainFixtures.car(level, bogey, "Hopper");
        assertNotNull(train);
        UUID body = train.car().subLevelId();

        // The command takes the body's sub-level id, then target x, y and z.
        List<String> feedback = TestServer.run("/dbgloco teleport " + body + " 6030.5 140 900.5");
        // Only the last feedback line is compared; it names the train by the first 8 characters of
        // its id and reports a chain of 1.
        assertEquals(List.of("[tp] car " + train.id().toString().substring(0, 8) + " moved a chain of 1"),
                feedback.subList(feedback.size() - 1, feedback.size()), feedback.toString());
        // The body is resolved again from the level by its id, and its position is read from that.
        Vector3d at = SubLevelData.position(SubLevelData.resolve(level, body));
        // x and z must be within 1 block of the target, and y within 2.
        assertEquals(6030.5, at.x, 1.0);
        assertEquals(900.5, at.z, 1.0);
        assertEquals(140, at.y, 2.0);
    }
}
