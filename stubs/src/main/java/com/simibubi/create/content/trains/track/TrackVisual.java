// Stand-in for Create: com.simibubi.create.content.trains.track.TrackVisual.
package com.simibubi.create.content.trains.track;

public class TrackVisual {
}
