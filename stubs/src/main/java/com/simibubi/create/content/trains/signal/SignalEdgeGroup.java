// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalEdgeGroup.
package com.simibubi.create.content.trains.signal;

public class SignalEdgeGroup {
}
