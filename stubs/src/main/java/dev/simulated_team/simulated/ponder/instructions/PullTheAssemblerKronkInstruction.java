// Stand-in for Simulated: dev.simulated_team.simulated.ponder.instructions.PullTheAssemblerKronkInstruction.
package dev.simulated_team.simulated.ponder.instructions;

public class PullTheAssemblerKronkInstruction {
}
