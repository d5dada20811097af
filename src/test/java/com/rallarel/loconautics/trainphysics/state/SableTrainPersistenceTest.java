/*
 * Checks that a saved train can be looked up both by its own id and by its car's sub-level id, and
 * that a fresh server on the same world folder rebuilds it from the stored records. It also checks
 * that the sub-level index follows a car swap, and that a stored record naming a dimension the
 * server lacks is kept in the store but never built. Each test makes its train with savedTrain and
 * hands the same train and number to removeSavedTrain in a finally block. That way a failed
 * assertion leaves nothing registered or stored.
 */
package com.rallarel.loconautics.trainphysics.state;

import static com.rallarel.loconautics.TrainFixtures.removeSavedTrain;
import static com.rallarel.loconautics.TrainFixtures.savedTrain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.Test;

class SableTrainPersistenceTest {
    private static final ServerLevel LEVEL = TestServer.level();

    @Test
    void aTrainIsFoundByIdAndBodyAndComesBackFromTheSavedWorld() {
        SableTrain train = savedTrain("Saved Express", 100);
        // The sub-level id is read before the save so the rebuilt train can later be looked up
        // under the very same body id.
        UUID body = train.car().subLevelId();
        try {
            assertSame(train, SableTrainRegistry.get(train.id()));
            assertSame(train, SableTrainRegistry.bySubLevel(body));
            // The derailed flag is set before saving so the reload can show it comes back from the
            // stored record and not from default construction.
            train.setDerailedQuiet(true);

            // Saved to disk, then read by a fresh server on the same world folder with no live trains.
            MinecraftServer server = TestServer.server();
            server.overworld().getDataStorage().save();
            // Only the live registry entry is dropped here; the record written at the previous
            // line stays in storage, and that record is what onServerStarted must rebuild from.
            SableTrainRegistry.remove(train.id());
            // Sharing the world path and resource manager makes the new server read exactly what
            // was just saved, while starting with no live trains.
            MinecraftServer reloaded = new MinecraftServer(server.getWorldPath(new LevelResource(".")), server.getResourceManager());
            SableTrainPersistence.onServerStarted(new ServerStartedEvent(reloaded));

            SableTrain back = SableTrainRegistry.get(train.id());
            assertNotNull(back);
            assertSame(back, SableTrainRegistry.bySubLevel(body));
            // The rebuilt train must belong to the reloaded server's overworld, not to the level
            // of the server that saved it.
            assertSame(reloaded.overworld(), back.level());
            assertEquals("Saved Express", back.name());
            assertTrue(back.isDerailed());
            RailCarriage rail = back.car().carriage();
            // The rail graph must be the same instance as before, not an equal copy; the seed
            // point's position is a double, so it is compared within 1e-9.
            assertSame(train.car().carriage().graph(), rail.graph());
            assertEquals(train.car().carriage().seedPoint().node1, rail.seedPoint().node1);
            assertEquals(train.car().carriage().seedPoint().position, rail.seedPoint().position, 1e-9);
            assertEquals(1, back.car().bogeys().size());
        } finally {
            removeSavedTrain(train, 100);
        }
    }

    @Test
    void theIndexFollowsACarChangeAndARecordThatCannotComeBackIsKept() {
        SableTrain train = savedTrain("Swap Local", 110);
        try {
            UUID old = train.car().subLevelId();
            UUID next = UUID.randomUUID();
            // Swapping in a car with a new sub-level id must move the index entry: the new id
            // finds the train and the old id finds nothing.
            train.replaceCar(new SableTrain.Car(next, train.car().carriage(), train.car().bogeys(), null, null));
            assertSame(train, SableTrainRegistry.bySubLevel(next));
            assertNull(SableTrainRegistry.bySubLevel(old));
            // The original sub-level id is restored so the train again names the body savedTrain
            // created before it is passed to cleanup.
            train.replaceCar(new SableTrain.Car(old, train.car().carriage(), train.car().bogeys(), null, null));
            // Removing from the registry must clear both the by-id and the by-sub-level lookups.
            SableTrainRegistry.remove(train.id());
            assertNull(SableTrainRegistry.get(train.id()));
            assertNull(SableTrainRegistry.bySubLevel(old));

            // A saved train of a dimension this server has not stays listed and is not built.
            UUID orphan = UUID.randomUUID();
            // The record is copied so that changing Dimension does not touch the train's own
            // stored record, which is deleted next and refiled under the orphan id.
            CompoundTag record = SableTrainStore.get(TestServer.server()).records().get(train.id()).copy();
            record.putString("Dimension", "loconautics:gone");
            SableTrainPersistence.unpersist(TestServer.server(), train.id());
            SableTrainStore.get(TestServer.server()).put(orphan, record);
            // Starting the running server again goes through every stored record; the orphan's
            // dimension is unknown, so no train is registered, but its record must survive.
            SableTrainPersistence.onServerStarted(new ServerStartedEvent(TestServer.server()));
            assertNull(SableTrainRegistry.get(orphan));
            assertTrue(SableTrainStore.get(TestServer.server()).records().containsKey(orphan));
            // The orphan record is deleted here because the finally block only receives the
            // original train.
            SableTrainPersistence.unpersist(TestServer.server(), orphan);
        } finally {
            removeSavedTrain(train, 110);
        }
    }
}
