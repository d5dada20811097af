// Stand-in for Create Railways Navigator: de.mrjulsen.crn.event.CRNEventsManager, its events by type.
package de.mrjulsen.crn.event;

import de.mrjulsen.crn.event.events.TrainArrivalAndDepartureEvent;
import java.util.Map;
import java.util.Optional;

public final class CRNEventsManager {
    private static final Map<Class<?>, Object> EVENTS = Map.of(TrainArrivalAndDepartureEvent.class, new TrainArrivalAndDepartureEvent());

    private CRNEventsManager() {
    }

    /** The event of that type, if it is one the Navigator has. */
    public static <T> Optional<T> getEventOptional(Class<T> type) {
        return Optional.ofNullable(type.cast(EVENTS.get(type)));
    }
}
