// Stand-in for Create: com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint.
package com.simibubi.create.content.trains.signal;

public class SingleBlockEntityEdgePoint {
}
