// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock.
package dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block;

public class SwivelBearingPlateBlock {
}
