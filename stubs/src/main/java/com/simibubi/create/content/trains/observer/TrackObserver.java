// Stand-in for Create: com.simibubi.create.content.trains.observer.TrackObserver.
package com.simibubi.create.content.trains.observer;

import java.util.UUID;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;

/** A track observer on an edge: it notes the train passing over it. */
public class TrackObserver extends SingleBlockEntityEdgePoint {
    private UUID passingTrain;

    /**
     * Only the id is stored here; Create's observer also restarts an activation countdown.
     */
    public void keepAlive(Train train) {
        passingTrain = train.id;
    }

}
