// Stand-in for Create: com.simibubi.create.content.trains.entity.TravellingPoint.
package com.simibubi.create.content.trains.entity;

public class TravellingPoint {
    public static class IEdgePointListener {
    }
    public static class ITrackSelector {
    }
    public static class SteerDirection {
    }
}
