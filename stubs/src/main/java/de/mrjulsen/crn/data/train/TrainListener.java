// Stand-in for Create Railways Navigator: de.mrjulsen.crn.data.train.TrainListener, the Navigator's data on each train.
package de.mrjulsen.crn.data.train;

import com.simibubi.create.content.trains.station.GlobalStation;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TrainListener {
    private static final Map<UUID, TrainData> DATA = new ConcurrentHashMap<>();

    private TrainListener() {
    }

    /** What the Navigator knows of the train, once it has seen it at a station. */
    public static Optional<TrainData> getTrainData(UUID train) {
        return Optional.ofNullable(DATA.get(train));
    }

    /** A station event of the train. */
    public static void record(UUID train, GlobalStation station, boolean arrival) {
        DATA.computeIfAbsent(train, id -> new TrainData()).record(station, arrival);
    }
}
