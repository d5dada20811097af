// Stand-in for Create Railways Navigator: de.mrjulsen.crn.event.events.TrainArrivalAndDepartureEvent, a train reaching or leaving a station.
package de.mrjulsen.crn.event.events;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;
import de.mrjulsen.crn.data.train.TrainListener;
import java.util.Optional;

public class TrainArrivalAndDepartureEvent {
    /** Tells the Navigator's train data that the train arrived at ({@code arrival}) or left the station. */
    public void run(Train train, Optional<GlobalStation> station, boolean arrival) {
        station.ifPresent(at -> TrainListener.record(train.id, at, arrival));
    }
}
