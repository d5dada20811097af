// Stand-in for Create: com.simibubi.create.content.trains.track.FakeTrackBlock.
package com.simibubi.create.content.trains.track;

public class FakeTrackBlock {
}
