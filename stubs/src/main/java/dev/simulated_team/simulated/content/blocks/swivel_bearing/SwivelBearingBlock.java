// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

public class SwivelBearingBlock {
}
