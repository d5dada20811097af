// Stand-in for Create: com.simibubi.create.content.trains.station.AssemblyScreen.
package com.simibubi.create.content.trains.station;

public class AssemblyScreen {
}
