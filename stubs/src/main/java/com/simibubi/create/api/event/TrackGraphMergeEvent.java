// Stand-in for Create: com.simibubi.create.api.event.TrackGraphMergeEvent.
package com.simibubi.create.api.event;

import com.simibubi.create.content.trains.graph.TrackGraph;

import net.neoforged.bus.api.Event;

/** Posted before one track graph is merged into another. */
public class TrackGraphMergeEvent extends Event {
    /**
     * Create reads both graphs through getters; this stub has none.
     */
    private final TrackGraph mergedInto;
    private final TrackGraph mergedFrom;

    public TrackGraphMergeEvent(TrackGraph from, TrackGraph into) {
        this.mergedFrom = from;
        this.mergedInto = into;
    }
}
