// Stand-in for Create: com.simibubi.create.content.trains.track.TrackBlockItem.
package com.simibubi.create.content.trains.track;

public class TrackBlockItem {
}
