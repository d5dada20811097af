// Stand-in for Create: com.simibubi.create.content.trains.station.GlobalPackagePort.
package com.simibubi.create.content.trains.station;

public class GlobalPackagePort {
}
