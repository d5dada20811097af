package com.rallarel.loconautics.trainphysics.debug;

import static com.rallarel.loconautics.TrainFixtures.removeSavedTrain;
import static com.rallarel.loconautics.TrainFixtures.savedTrain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.SableTrainStore;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class DebugCommandsTest {
    private static final ServerLevel LEVEL = TestServer.level();

    @Test
    void theTrainBranchesAnswerAboutATrain() {
        SableTrain train = savedTrain("Debug Express", 300);
        SableTrainSpawner.lastTrainId = train.id(); // as an assembly leaves it, for the console
        String sub = LogFormat.shortId(train.car().subLevelId());
        String self = LogFormat.shortId(train.id());
        try {
            String described = sub + " is Sable train 'Debug Express' (train " + self + "), 1 bogey(s), embodied, on rail, speed ";
            assertTrue(TestServer.run("/dbgloco istrain " + train.car().subLevelId()).get(0).startsWith(described));
            assertTrue(TestServer.run("/dbgloco istrain " + train.id()).get(0).startsWith(described));
            UUID stranger = UUID.randomUUID();
            assertEquals(List.of(LogFormat.shortId(stranger) + " is not a Sable train"), TestServer.run("/dbgloco istrain " + stranger));
            assertEquals(List.of("not a sub-level uuid"), TestServer.run("/dbgloco istrain nope"));
            assertEquals(List.of(SableTrainRegistry.all().size() + " Sable train car(s) registered"), TestServer.run("/dbgloco istrain"));

            List<String> graphs = TestServer.run("/dbgloco graph");
            String graph = LogFormat.shortId(train.car().carriage().graph().id);
            assertTrue(graphs.get(0).endsWith(" track graph(s)"), graphs.toString());
            assertTrue(graphs.stream().anyMatch(l -> l.startsWith("  " + graph + ": ") && l.endsWith(" 1 Sable car(s)")), graphs.toString());
            List<String> rails = TestServer.run("/dbgloco graph train");
            assertEquals("train 'Debug Express' " + self, rails.get(0));
            assertTrue(rails.get(1).startsWith("span: graph " + graph + ", lead ("), rails.toString());
            assertTrue(rails.get(2).startsWith("b0: graph " + graph), rails.toString());

            assertTrue(TestServer.run("/dbgloco cartstate").get(0).startsWith("cart " + self + " 'Debug Express': "));
            assertEquals(List.of("cart state watch on"), TestServer.run("/dbgloco cartstate watch true"));
            assertEquals(List.of("cart state watch off"), TestServer.run("/dbgloco cartstate watch false"));

            assertFalse(TestServer.run("/dbgloco ghostgap").stream().anyMatch(l -> l.contains(self)));
            train.setResidency(SableTrain.Residency.GHOST);
            assertTrue(TestServer.run("/dbgloco ghostgap").contains("ghost " + self + " 'Debug Express': no mate with a rail cursor"));
        } finally {
            removeSavedTrain(train, 300);
        }
    }

    @Test
    void purgeTrainRemovesALiveTrainAndOtherwiseItsSavedRecord() {
        SableTrain train = savedTrain("Purged Local", 310);
        try {
            assertEquals(List.of("purged live train " + train.id()), TestServer.run("/dbgloco purgetrain " + train.id()));
            assertNull(SableTrainRegistry.get(train.id()));
            assertNull(SableTrainStore.get(TestServer.server()).records().get(train.id()));
            assertNull(SubLevelContainer.getContainer(LEVEL).getSubLevel(train.car().subLevelId()));

            // A saved train that never came back is dropped from the save.
            SableTrain saved = savedTrain("Saved Only", 320);
            SableTrainRegistry.remove(saved.id());
            assertEquals(List.of("dropped saved record " + saved.id() + ", no live train held it"),
                    TestServer.run("/dbgloco purgetrain " + saved.id()));
            assertNull(SableTrainStore.get(TestServer.server()).records().get(saved.id()));
            removeSavedTrain(saved, 320);
            assertEquals(List.of("not a train uuid"), TestServer.run("/dbgloco purgetrain nope"));
        } finally {
            removeSavedTrain(train, 310);
        }
    }
}
