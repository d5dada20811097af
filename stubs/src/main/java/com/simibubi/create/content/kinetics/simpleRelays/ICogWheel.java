// Stand-in for Create: com.simibubi.create.content.kinetics.simpleRelays.ICogWheel.
package com.simibubi.create.content.kinetics.simpleRelays;

public class ICogWheel {
}
