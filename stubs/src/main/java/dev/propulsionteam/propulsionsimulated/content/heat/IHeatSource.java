// Stand-in for the dev.propulsionteam mod: dev.propulsionteam.propulsionsimulated.content.heat.IHeatSource.
package dev.propulsionteam.propulsionsimulated.content.heat;

public class IHeatSource {
}
