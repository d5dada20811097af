/*
 * Checks two things about the Create train that mirrors a Sable train. First, a server tick
 * registers the mirror in Create's railways, and the mirror is left out of the railway save but is
 * the same object in the train map after saving. Second, once every edge of its graph belongs to a
 * fresh signal group, that group counts as occupied for another Create train but not for the
 * mirror itself. The finally block unregisters the group, removes the saved train and runs one
 * more tick.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.RailwaySavedData;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;

/** The Create shadow of a Sable train: kept off the railway save, and holding the signal group its train stands in. */
class ShadowTrainMixinsTest {
    /**
     * This row is shared by savedTrain and removeSavedTrain.
     */
    private static final int Z = 70;

    @Test
    void aSableTrainsShadowIsNotSavedAndHoldsItsSignalGroupAgainstCreateTrains() {
        SableTrain train = TrainFixtures.savedTrain("Shadowed", Z);
        SignalEdgeGroup group = new SignalEdgeGroup();
        group.id = UUID.randomUUID();
        try {
            // The mirror is looked up under the Sable train's own id, which the two ticks must
            // have registered.
            TestServer.tick(2);
            Train shadow = Create.RAILWAYS.trains.get(train.id());
            assertNotNull(shadow, "the server tick mirrors the Sable train into Create's railway");
            assertTrue(CreateTrainShadow.isShadow(shadow));

            // Save writes into a fresh tag, whose Trains list is then searched for an entry with
            // the Sable train's id.
            CompoundTag saved = RailwaySavedData.load(TestServer.server()).save(new CompoundTag(), TestServer.level().registryAccess());
            assertFalse(saved.getList("Trains", Tag.TAG_COMPOUND).stream()
                .anyMatch(t -> ((CompoundTag) t).getUUID("Id").equals(train.id())), "the shadow is left out of the save");
            assertSame(shadow, Create.RAILWAYS.trains.get(train.id()), "and put back after it");

            // Every edge of the mirror's graph is given the same single signal group, and the
            // group is registered so signal checks can find it.
            edgesOf(shadow.graph).forEach(edge -> edge.getEdgeData().singleSignalGroup = group.id);
            Create.RAILWAYS.signalEdgeGroups.put(group.id, group);
            TestServer.tick(1);
            // This second train shares the graph but is never registered, and it only serves as
            // the other party in the occupancy check.
            Train other = new Train(UUID.randomUUID(), null, shadow.graph, List.of(), List.of(), false, 0);
            assertTrue(group.isThisOccupiedUnless(other), "the Sable train holds the group against a Create train");
            assertFalse(group.isThisOccupiedUnless(shadow), "but not against its own shadow");
        } finally {
            Create.RAILWAYS.signalEdgeGroups.remove(group.id);
            TrainFixtures.removeSavedTrain(train, Z);
            TestServer.tick(1);
        }
    }

    /**
     * Maps each node location to its node and collects the edge of every connection leaving it,
     * giving the edges of the whole graph.
     */
    private static List<TrackEdge> edgesOf(TrackGraph graph) {
        return graph.getNodes().stream().map(graph::locateNode)
            .flatMap(node -> graph.getConnectionsFrom(node).values().stream()).toList();
    }
}
