// Stand-in for Create: com.simibubi.create.content.trains.track.TrackShape.
package com.simibubi.create.content.trains.track;

public class TrackShape {
}
