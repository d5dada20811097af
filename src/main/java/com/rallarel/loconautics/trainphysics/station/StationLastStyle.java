package com.rallarel.loconautics.trainphysics.station;

/**
 * Holds the last icon string recorded for a station.
 */
public interface StationLastStyle {

    /**
     * Returns the icon last stored through loconautics$setLastIcon.
     */
    String loconautics$getLastIcon();

    void loconautics$setLastIcon(String icon);
}
