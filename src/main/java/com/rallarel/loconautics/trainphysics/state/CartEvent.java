package com.rallarel.loconautics.trainphysics.state;

/**
 * The reasons a cart's cached state goes stale. Each {@link CartStateStore}
 * decides for itself what an event means to its state.
 */
public enum CartEvent {
    RELOCATED,

    REERAILED,

    RESEATED_IN_PLACE,

    TELEPORTED,

    HANDED_OVER,

    EMBODIED,

    GHOSTED,

    SPLIT,

    MERGED,

    DERAILED,

    REMOVED,

    /** The cart's bogey layout changed. */
    RESHAPED;

    /** True for the events where the cart's position changed. */
    public boolean moved() {
        // REERAILED, RESEATED_IN_PLACE, GHOSTED, DERAILED, REMOVED and RESHAPED are not moves, so
        // they start no pose settle.
        return this == RELOCATED || this == TELEPORTED
                || this == HANDED_OVER || this == EMBODIED || this == SPLIT
                || this == MERGED;
    }
}
