// Stand-in for Simulated: dev.simulated_team.simulated.ponder.scenes.RopeScenes.
package dev.simulated_team.simulated.ponder.scenes;

public class RopeScenes {
}
