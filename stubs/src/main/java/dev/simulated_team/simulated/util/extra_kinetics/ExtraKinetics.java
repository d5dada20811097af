// Stand-in for Simulated: dev.simulated_team.simulated.util.extra_kinetics.ExtraKinetics.
package dev.simulated_team.simulated.util.extra_kinetics;

public interface ExtraKinetics {
    public static class ExtraKineticsBlockEntity {
    }
}
