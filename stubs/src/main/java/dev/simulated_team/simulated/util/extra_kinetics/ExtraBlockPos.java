// Stand-in for Simulated: dev.simulated_team.simulated.util.extra_kinetics.ExtraBlockPos.
package dev.simulated_team.simulated.util.extra_kinetics;

public class ExtraBlockPos {
}
