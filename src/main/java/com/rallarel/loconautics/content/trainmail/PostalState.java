package com.rallarel.loconautics.content.trainmail;

import java.util.Set;
import java.util.UUID;

/** The postal trip state kept on the schedule runtime. */
public interface PostalState {

    /**
     * SablePostalWorld.tripped reads this; while it is set, PostalPlan finishes instead of idling.
     */
    boolean loconautics$tripped();

    void loconautics$setTripped(boolean tripped);

    void loconautics$setRepeat(boolean repeat);

    boolean loconautics$repeat();

    boolean loconautics$deposit();

    void loconautics$setDeposit(boolean deposit);

    /** The stations already warned about as unreachable. */
    Set<UUID> loconautics$warned();
}
