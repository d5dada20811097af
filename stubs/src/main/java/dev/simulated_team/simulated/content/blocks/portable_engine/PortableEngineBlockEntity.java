// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity.
package dev.simulated_team.simulated.content.blocks.portable_engine;

public class PortableEngineBlockEntity {
}
