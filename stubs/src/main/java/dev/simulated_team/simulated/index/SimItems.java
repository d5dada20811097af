// Stand-in for Simulated: dev.simulated_team.simulated.index.SimItems.
package dev.simulated_team.simulated.index;

public class SimItems {
}
