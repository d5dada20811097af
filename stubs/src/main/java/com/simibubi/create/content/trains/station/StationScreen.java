// Stand-in for Create: com.simibubi.create.content.trains.station.StationScreen.
package com.simibubi.create.content.trains.station;

public class StationScreen {
}
