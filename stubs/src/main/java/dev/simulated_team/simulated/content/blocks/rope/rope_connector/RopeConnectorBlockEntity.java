// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity.
package dev.simulated_team.simulated.content.blocks.rope.rope_connector;

public class RopeConnectorBlockEntity {
}
