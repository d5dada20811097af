// Stand-in for Create: com.simibubi.create.content.trains.track.TrackBlock.
package com.simibubi.create.content.trains.track;

public class TrackBlock {
}
