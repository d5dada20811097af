// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlock.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

public class RopeWinchBlock {
}
