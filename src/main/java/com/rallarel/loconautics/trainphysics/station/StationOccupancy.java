package com.rallarel.loconautics.trainphysics.station;

import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Finds trains already standing at a station.
 */
public final class StationOccupancy {

    private StationOccupancy() {
    }

    /**
     * Another train standing at the given station, ignoring the asking train and the carriages
     * of its own consist, or {@code null}.
     */
    @Nullable
    public static SableTrain parkedAt(GlobalStation station, SableTrain asking) {
        if (station == null) {
            return null;
        }
        // Without this, a train's own coupled carriages would count as another train parked at its
        // station.
        final Set<UUID> ownConsist = consistOf(asking);
        for (SableTrain other : SableTrainRegistry.all()) {
            if (other == asking || other.car() == null) {
                continue;
            }
            if (ownConsist.contains(other.car().subLevelId())) {
                continue;
            }
            // The first match in the registry's iteration order is returned.
            if (TrainStations.sameStation(station, other.atStation())) {
                return other;
            }
        }
        return null;
    }

    private static Set<UUID> consistOf(SableTrain train) {
        // With any piece missing the set is empty, so only the asking train itself is excluded.
        return train == null || train.car() == null || train.car().subLevelId() == null || train.level() == null
                ? Set.of()
                : TrainConsist.connectedSubLevels(train.level(), train.car().subLevelId());
    }
}
