// Stand-in for Simulated: dev.simulated_team.simulated.index.SimBlocks.
package dev.simulated_team.simulated.index;

public class SimBlocks {
}
