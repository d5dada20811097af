// Stand-in for Simulated: dev.simulated_team.simulated.content.entities.launched_plunger.LaunchedPlungerEntity.
package dev.simulated_team.simulated.content.entities.launched_plunger;

public class LaunchedPlungerEntity {
}
