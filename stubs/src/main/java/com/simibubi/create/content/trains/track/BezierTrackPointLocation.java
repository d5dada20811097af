// Stand-in for Create: com.simibubi.create.content.trains.track.BezierTrackPointLocation.
package com.simibubi.create.content.trains.track;

public class BezierTrackPointLocation {
}
