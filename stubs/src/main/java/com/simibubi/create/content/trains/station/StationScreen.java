// Stand-in for Create: com.simibubi.create.content.trains.station.StationScreen.
package com.simibubi.create.content.trains.station;

/** A station screen (name and trains). */
public class StationScreen extends AbstractStationScreen {
    public StationScreen(StationBlockEntity be, GlobalStation station) {
        super(be, station);
    }
}
