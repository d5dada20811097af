// Stand-in for Create: com.simibubi.create.content.trains.station.StationBlock.
package com.simibubi.create.content.trains.station;

public class StationBlock {
}
