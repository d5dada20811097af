// Stand-in for the dev.propulsionteam mod: dev.propulsionteam.propulsionsimulated.content.heat.IHeatConsumer.
package dev.propulsionteam.propulsionsimulated.content.heat;

public class IHeatConsumer {
}
