// Stand-in for Simulated: dev.simulated_team.simulated.ponder.SmoothMovementUtils.
package dev.simulated_team.simulated.ponder;

public class SmoothMovementUtils {
}
