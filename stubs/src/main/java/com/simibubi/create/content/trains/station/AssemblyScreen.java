// Stand-in for Create: com.simibubi.create.content.trains.station.AssemblyScreen.
package com.simibubi.create.content.trains.station;

/** A station screen (train assembly). */
public class AssemblyScreen extends AbstractStationScreen {
    public AssemblyScreen(StationBlockEntity be, GlobalStation station) {
        super(be, station);
    }
}
