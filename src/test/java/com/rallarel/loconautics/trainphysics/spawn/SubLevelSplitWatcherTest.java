/*
 * Checks that the sub-level observer treats an unloaded body differently from a removed one. Two
 * saved trains are made at offsets 500 and 510. Removing the first body with reason UNLOADED must
 * leave the same train in the registry and its record in the saved store. Removing the second with
 * reason REMOVED must drop it from the registry, from the sub-level lookup and from the store, so
 * the find command no longer matches its name. The finally block clears both trains either way.
 */
package com.rallarel.loconautics.trainphysics.spawn;

import static com.rallarel.loconautics.TrainFixtures.removeSavedTrain;
import static com.rallarel.loconautics.TrainFixtures.savedTrain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.SableTrainStore;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class SubLevelSplitWatcherTest {
    /**
     * Fetched once, when the class is loaded.
     */
    private static final ServerLevel LEVEL = TestServer.level();

    @Test
    void aRemovedBodyTakesItsTrainAlongAndAnUnloadedOneKeepsIt() {
        SubLevelSplitWatcher.ensureObserver(LEVEL); // as every assembly does
        SableTrain kept = savedTrain("Stored Away", 500);
        SableTrain gone = savedTrain("Scrapped", 510);
        try {
            ServerSubLevel stored = SubLevelContainer.getContainer(LEVEL).getSubLevel(kept.car().subLevelId());
            SubLevelContainer.getContainer(LEVEL).removeSubLevel(stored, SubLevelRemovalReason.UNLOADED);
            // assertSame requires the very same train object to stay registered, not a new one
            // made in its place.
            assertSame(kept, SableTrainRegistry.get(kept.id()));
            assertNotNull(SableTrainStore.get(TestServer.server()).records().get(kept.id()));

            ServerSubLevel scrapped = SubLevelContainer.getContainer(LEVEL).getSubLevel(gone.car().subLevelId());
            SubLevelContainer.getContainer(LEVEL).removeSubLevel(scrapped, SubLevelRemovalReason.REMOVED);
            assertNull(SableTrainRegistry.get(gone.id()));
            assertNull(SableTrainRegistry.bySubLevel(gone.car().subLevelId()));
            assertNull(SableTrainStore.get(TestServer.server()).records().get(gone.id()));
            assertEquals(List.of("no train matches Scrapped"), TestServer.run("/loconautics find Scrapped"));
        } finally {
            removeSavedTrain(kept, 500);
            removeSavedTrain(gone, 510);
        }
    }
}
