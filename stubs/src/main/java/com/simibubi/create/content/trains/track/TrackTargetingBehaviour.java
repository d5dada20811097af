// Stand-in for Create: com.simibubi.create.content.trains.track.TrackTargetingBehaviour.
package com.simibubi.create.content.trains.track;

public class TrackTargetingBehaviour<T> {
}
