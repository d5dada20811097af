// Stand-in for Propulsion: dev.propulsionteam.propulsionsimulated.content.heat.IHeatSource, a store of heat that fills and drains.
package dev.propulsionteam.propulsionsimulated.content.heat;

public interface IHeatSource {
    float getHeatStored();

    /** Adds heat, up to the capacity. */
    void generateHeat(float amount);

    /** Takes up to amount out; returns what was (or would be, when simulating) taken. */
    float extractHeat(float amount, boolean simulate);

    /** Heat produced each tick at full output. */
    float getExpectedHeatProduction();
}
