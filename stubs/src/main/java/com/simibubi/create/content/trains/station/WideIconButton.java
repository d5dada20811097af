// Stand-in for Create: com.simibubi.create.content.trains.station.WideIconButton.
package com.simibubi.create.content.trains.station;

public class WideIconButton {
}
