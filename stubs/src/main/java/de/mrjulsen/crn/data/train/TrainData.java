// Stand-in for Create Railways Navigator: de.mrjulsen.crn.data.train.TrainData, the stops the Navigator has seen a train make.
package de.mrjulsen.crn.data.train;

import com.simibubi.create.content.trains.station.GlobalStation;
import java.util.ArrayList;
import java.util.List;

public class TrainData {
    /** The stations the train arrived at, in order: where the Navigator predicts it calls again. */
    private final List<String> stops = new ArrayList<>();
    /** Whether the train has left a station since it was first seen; predictions start from there. */
    private boolean departed;

    synchronized void record(GlobalStation station, boolean arrival) {
        if (arrival) {
            this.stops.add(station.name);
        } else {
            this.departed = true;
        }
    }

    public synchronized boolean isInitialized() {
        return this.departed;
    }

    /** Before the train has arrived anywhere. */
    public synchronized boolean isPreInitializationPhase() {
        return this.stops.isEmpty();
    }

    public synchronized List<String> getPredictions() {
        return List.copyOf(this.stops);
    }
}
