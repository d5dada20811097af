// Stand-in for Simulated: dev.simulated_team.simulated.ponder.new_ponder_tooltip.NewPonderTooltipManager.
package dev.simulated_team.simulated.ponder.new_ponder_tooltip;

public class NewPonderTooltipManager {
}
