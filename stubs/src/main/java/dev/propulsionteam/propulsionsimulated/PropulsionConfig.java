// Stand-in for Propulsion: dev.propulsionteam.propulsionsimulated.PropulsionConfig, the settings the mod reads.
package dev.propulsionteam.propulsionsimulated;

public final class PropulsionConfig {
    /** Thrust units that make one kilonewton, as set in the server config. */
    public static double thrustUnitsPerKn = 1000;

    private PropulsionConfig() {
    }

    public static double getThrustUnitsPerKnOrDefault() {
        return thrustUnitsPerKn;
    }
}
