// Stand-in for Create: com.simibubi.create.content.trains.station.GlobalStation.
package com.simibubi.create.content.trains.station;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;

import net.minecraft.core.BlockPos;

/** A station on the graph: its name, whether it is assembling, its package ports and the train it expects. */
public class GlobalStation extends SingleBlockEntityEdgePoint {
    public String name = "Track Station";
    public boolean assembling;
    public Map<BlockPos, GlobalPackagePort> connectedPorts = new HashMap<>();
    public WeakReference<Train> nearestTrain = new WeakReference<>(null);

    /** The train now heading for or standing at this station. */
    public void reserveFor(Train train) {
        Train nearest = nearestTrain.get();
        if (nearest == null || nearest.navigation.distanceToDestination > train.navigation.distanceToDestination)
            nearestTrain = new WeakReference<>(train);
    }

    public void cancelReservation(Train train) {
        if (nearestTrain.get() == train)
            nearestTrain = new WeakReference<>(null);
    }

    /** A station is entered from the side away from its second node. */
    public boolean canApproachFrom(TrackNode side) {
        return isPrimary(side);
    }

    @Override
    public boolean canNavigateVia(TrackNode side) {
        return !assembling;
    }
}
