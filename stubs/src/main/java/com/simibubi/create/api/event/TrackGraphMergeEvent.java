// Stand-in for Create: com.simibubi.create.api.event.TrackGraphMergeEvent.
package com.simibubi.create.api.event;

public class TrackGraphMergeEvent {
}
