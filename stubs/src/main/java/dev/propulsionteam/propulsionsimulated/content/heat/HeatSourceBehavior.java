// Stand-in for the dev.propulsionteam mod: dev.propulsionteam.propulsionsimulated.content.heat.HeatSourceBehavior.
package dev.propulsionteam.propulsionsimulated.content.heat;

public class HeatSourceBehavior {
}
