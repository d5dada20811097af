/*
 * Four boiler states: every state except COLD counts as active, and only HOT counts as hot.
 */
package com.rallarel.loconautics.content.boiler;

public enum BoilerState {
    COLD,
    WARMING,
    HOT,
    STARVED;

    public boolean isActive() {
        return this == WARMING || this == HOT || this == STARVED;
    }

    public boolean isHot() {
        return this == HOT;
    }
}
