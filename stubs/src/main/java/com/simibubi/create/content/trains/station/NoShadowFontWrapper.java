// Stand-in for Create: com.simibubi.create.content.trains.station.NoShadowFontWrapper.
package com.simibubi.create.content.trains.station;

public class NoShadowFontWrapper {
}
