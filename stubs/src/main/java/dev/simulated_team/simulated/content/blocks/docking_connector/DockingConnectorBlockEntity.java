// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity.
package dev.simulated_team.simulated.content.blocks.docking_connector;

public class DockingConnectorBlockEntity {
}
