// Stand-in for Create: com.simibubi.create.content.trains.station.GlobalStation.
package com.simibubi.create.content.trains.station;

public class GlobalStation {
}
