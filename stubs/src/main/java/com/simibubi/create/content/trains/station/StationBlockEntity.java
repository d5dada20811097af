// Stand-in for Create: com.simibubi.create.content.trains.station.StationBlockEntity.
package com.simibubi.create.content.trains.station;

public class StationBlockEntity {
}
