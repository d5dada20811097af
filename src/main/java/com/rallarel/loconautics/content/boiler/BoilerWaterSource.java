package com.rallarel.loconautics.content.boiler;

/**
 * Water storage of a boiler, as seen by whatever fills or drains it.
 */
public interface BoilerWaterSource {

    /** Current water amount (millibuckets). */
    int getWaterAmount();

    /** Capacity (millibuckets). */
    int getWaterCapacity();

    /** Extract up to {@code amount} mb. */
    int drawWater(int amount);

    /** Put {@code amount} mb back. */
    void returnWater(int amount);

    /** Set the capacity; does nothing by default. */
    default void setWaterCapacity(int millibuckets) {}
}
