// Stand-in for Simulated: dev.simulated_team.simulated.util.SimMathUtils.
package dev.simulated_team.simulated.util;

public class SimMathUtils {
    public static class GridQuats {
    }
}
