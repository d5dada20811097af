// Stand-in for Create: com.simibubi.create.content.trains.track.TrackBlockEntity.
package com.simibubi.create.content.trains.track;

public class TrackBlockEntity {
}
