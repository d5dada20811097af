// Stand-in for Create: com.simibubi.create.content.trains.track.TrackMaterial.
package com.simibubi.create.content.trains.track;

public class TrackMaterial {
    public static class TrackType {
    }
}
