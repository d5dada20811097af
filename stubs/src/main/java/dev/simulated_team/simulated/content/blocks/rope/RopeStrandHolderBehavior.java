// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior.
package dev.simulated_team.simulated.content.blocks.rope;

public class RopeStrandHolderBehavior {
}
