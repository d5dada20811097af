// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlock.
package dev.simulated_team.simulated.content.blocks.rope.rope_connector;

public class RopeConnectorBlock {
}
