// Stand-in for Simulated: dev.simulated_team.simulated.util.SimAssemblyHelper.
package dev.simulated_team.simulated.util;

public class SimAssemblyHelper {
    public static class AssemblyResult {
    }
}
