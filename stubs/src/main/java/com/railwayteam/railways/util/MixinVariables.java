// Stand-in for Railways: com.railwayteam.railways.util.MixinVariables, flags shared between its track mixins.
package com.railwayteam.railways.util;

public final class MixinVariables {
    /** Set while a carriage moves along the track graph. */
    public static boolean trackEdgeCarriageTravelling;
    /** Set while that carriage should pass switches without taking their branch. */
    public static boolean temporarilySkipSwitches;

    private MixinVariables() {
    }
}
