// Stand-in for Create: com.simibubi.create.content.trains.station.AbstractStationScreen.
package com.simibubi.create.content.trains.station;

public class AbstractStationScreen {
}
