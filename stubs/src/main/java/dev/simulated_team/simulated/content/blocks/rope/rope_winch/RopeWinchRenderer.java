// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchRenderer.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

public class RopeWinchRenderer {
}
