/*
 * Checks that a Create train whose schedule starts with a package delivery, but which has no
 * conductor, waits at that step and reports it. A row of track is laid, and its graph is found by
 * a node lying on the row's z centre. A train with no carriages is built on that graph, given a
 * delivery schedule to "Harbour" and registered with Create's railways. After one tick the
 * schedule must still be at entry 0 in PRE_TRANSIT, with a queued missing_driver status. The train
 * is then removed and the track cleared.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ScheduleFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.junit.jupiter.api.Test;

/** A Create train's package delivery step goes through the mod's train mail. */
class ScheduleMailMixinsTest {
    /**
     * X0 to X1 is the track run; Y and Z fix its row.
     */
    private static final int X0 = 7300, X1 = 7310, Y = 64, Z = 90;

    @Test
    void aDeliveryStepWithoutAConductorWaitsAndSaysSo() {
        TrainFixtures.layTrack(X0, X1, Y, Z);
        // Graph nodes lie at block centres, so the row at Z = 90 has nodes at z = 90.5, and this
        // picks the graph for this row out of all networks.
        TrackGraph graph = Create.RAILWAYS.trackNetworks.values().stream()
            .filter(g -> g.getNodes().stream().anyMatch(n -> n.getLocation().z == Z + .5)).findFirst().orElseThrow();
        // With both carriage lists empty the train has nothing that could act as a conductor.
        Train train = new Train(UUID.randomUUID(), null, graph, List.of(), List.of(), false, 0);
        train.runtime.schedule = ScheduleFixtures.delivery("Harbour");
        Create.RAILWAYS.trains.put(train.id, train);
        try {
            TestServer.tick(1);
            assertEquals(0, train.runtime.currentEntry, "the step is not passed over");
            assertEquals(ScheduleRuntime.State.PRE_TRANSIT, train.runtime.state);
            // Only the first message of each queued status entry is checked for the translation
            // key.
            assertTrue(train.status.queued.stream().anyMatch(m -> m.messages()[0].getContents() instanceof TranslatableContents t
                && t.getKey().equals("create.train.status.missing_driver")), "the owner hears the conductor is missing");
        } finally {
            Create.RAILWAYS.trains.remove(train.id);
            TrainFixtures.clearTrackRow(null, X0, X1, Y, Z);
        }
    }
}
