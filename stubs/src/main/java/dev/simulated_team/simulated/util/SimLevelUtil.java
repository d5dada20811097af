// Stand-in for Simulated: dev.simulated_team.simulated.util.SimLevelUtil.
package dev.simulated_team.simulated.util;

public class SimLevelUtil {
}
