// Stand-in for Create: com.simibubi.create.content.trains.track.ITrackBlock.
package com.simibubi.create.content.trains.track;

public interface ITrackBlock {
}
