// Stand-in for Create: com.simibubi.create.content.trains.signal.TrackEdgePoint.
package com.simibubi.create.content.trains.signal;

public class TrackEdgePoint {
}
