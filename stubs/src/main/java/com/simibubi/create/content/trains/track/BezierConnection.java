// Stand-in for Create: com.simibubi.create.content.trains.track.BezierConnection.
package com.simibubi.create.content.trains.track;

public class BezierConnection {
}
