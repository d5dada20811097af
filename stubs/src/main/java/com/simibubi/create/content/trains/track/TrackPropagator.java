// Stand-in for Create: com.simibubi.create.content.trains.track.TrackPropagator.
package com.simibubi.create.content.trains.track;

public class TrackPropagator {
}
