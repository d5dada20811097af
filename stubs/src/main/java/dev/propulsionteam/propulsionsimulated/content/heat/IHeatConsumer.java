// Stand-in for Propulsion: dev.propulsionteam.propulsionsimulated.content.heat.IHeatConsumer, a block that runs on heat.
package dev.propulsionteam.propulsionsimulated.content.heat;

public interface IHeatConsumer {
    boolean isActive();

    /** The fraction of a source's capacity that must be stored before this consumer draws from it. */
    float getOperatingThreshold();

    /** Takes heat from what is available; returns the amount taken. */
    float consumeHeat(float available, float expectedProduction, boolean simulate);
}
