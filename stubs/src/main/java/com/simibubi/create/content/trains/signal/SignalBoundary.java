// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalBoundary.
package com.simibubi.create.content.trains.signal;

public class SignalBoundary {
}
