// Stand-in for Simulated: dev.simulated_team.simulated.ponder.instructions.CustomAnimateWorldSectionInstruction.
package dev.simulated_team.simulated.ponder.instructions;

public class CustomAnimateWorldSectionInstruction {
}
