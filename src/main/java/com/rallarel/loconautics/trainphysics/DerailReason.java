/*
 * Enumerates eleven reason constants, each yielding a lowercase status key built from its constant
 * name.
 */
package com.rallarel.loconautics.trainphysics;

import java.util.Locale;

public enum DerailReason {
    TRACK_MISSING,
    BOGEYS_LOST,
    END_OF_TRACK,
    COUPLING_STRESS,
    OVERTURNED,
    ROLLED_OFF,
    LIFTED_OFF,
    GLUE_REFUSED,
    COLLISION,
    TELEPORT,
    COMMAND;

    /**
     * Locale.ROOT keeps keys identical under any default locale, for example BOGEYS_LOST gives
     * bogeys_lost.
     */
    public String statusKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
