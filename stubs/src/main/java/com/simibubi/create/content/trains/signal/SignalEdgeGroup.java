// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalEdgeGroup.
package com.simibubi.create.content.trains.signal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;

/** A signal block: the track between boundaries, the trains in it and who reserved it. */
public class SignalEdgeGroup {
    public UUID id;
    public EdgeGroupColor color;
    public Set<Train> trains = new HashSet<>();
    public SignalBoundary reserved;
    public Map<UUID, UUID> intersecting = new HashMap<>();

    /** Whether a train other than the given one is in this group. */
    public boolean isThisOccupiedUnless(Train train) {
        // Unlike Create, this stub ignores a reservation of the group here: only the other trains
        // count.
        for (Train other : trains)
            if (other != train)
                return true;
        return false;
    }

    /** Whether a train is in this group, or a signal other than the given one has reserved it. */
    public boolean isThisOccupiedUnless(SignalBoundary boundary) {
        return !trains.isEmpty() || reserved != null && reserved != boundary;
    }
}
