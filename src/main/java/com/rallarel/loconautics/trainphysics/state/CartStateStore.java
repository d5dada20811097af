package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.trainphysics.SableTrain;

import java.util.Set;
import java.util.UUID;

/**
 * A cache of per-cart state that must stay consistent with where the cart is.
 * Events are dispatched by {@link CartLifecycle#fire}.
 */
public interface CartStateStore {

    /** Drop the entry for {@code id} (the car's sub-level id) for {@code event}. */
    void forget(SableTrain train, UUID id, CartEvent event);

    /** Drop every entry whose ids are not among the given live ids. */
    void retain(Set<UUID> alive, Set<UUID> aliveSub);

    /** Human-readable state for the cart, or "" when the store holds nothing
     *  for it. Observation only. */
    String describe(UUID id, UUID subLevelId);

    /** Whether this store clears its state for {@code event}; used by the stale watch. */
    default boolean clears(CartEvent event) { return true; }
}
