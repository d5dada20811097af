package com.rallarel.loconautics.common.strand;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Lookup and attach helpers for strand endpoints: a component is either a
 * {@link StrandAttachmentStore} or a single-slot {@link SingleStrandAttachment}.
 */
public final class StrandAttachments {

    private StrandAttachments() {}

    /** The store behaviour of the given type on an endpoint, or null if the endpoint has none. */
    @Nullable
    public static <B extends BlockEntityBehaviour & StrandAttachmentStore> B store(Object endpoint, BehaviourType<B> type) {
        // Only SmartBlockEntity endpoints can carry a store. Anything else, null included, gives
        // null.
        return endpoint instanceof SmartBlockEntity be ? be.getBehaviour(type) : null;
    }

    /** Whether {@code endpoint} has a store that can hold another strand. */
    public static <B extends BlockEntityBehaviour & StrandAttachmentStore> boolean isFree(
            Object endpoint, BehaviourType<B> type) {
        B store = store(endpoint, type);
        // An endpoint without a store counts as not free.
        return store != null && store.isFree();
    }

    /** Attach {@code strandId} to an endpoint's store, if it has one. */
    public static <B extends BlockEntityBehaviour & StrandAttachmentStore> void attach(
            Object endpoint, BehaviourType<B> type, UUID strandId) {
        B store = store(endpoint, type);
        // Without a store the call does nothing and reports nothing.
        if (store != null) store.attach(strandId);
    }

    /** Detach {@code strandId} from an endpoint's store, if it has one. */
    public static <B extends BlockEntityBehaviour & StrandAttachmentStore> void detach(
            Object endpoint, BehaviourType<B> type, UUID strandId) {
        B store = store(endpoint, type);
        if (store != null) store.detach(strandId);
    }

    /**
     * Moves a strand's claim from one endpoint's single slot
     * ({@link SingleStrandAttachment}) to another's: the old slot is cleared if it
     * held the strand, the new one is set if it does not already.
     */
    public static <B extends BlockEntityBehaviour & SingleStrandAttachment> void handOver(
            @Nullable Object from, @Nullable Object to, BehaviourType<B> type, UUID strandId) {
        B old = from instanceof SmartBlockEntity fromBe ? fromBe.getBehaviour(type) : null;
        // The old slot is cleared only if it holds this strand, so another strand's claim
        // survives. The marking setter records the change on the old block entity.
        if (old != null && strandId.equals(old.rawAttachedStrandId())) old.setAttachedStrandId(null);
        B next = to instanceof SmartBlockEntity toBe ? toBe.getBehaviour(type) : null;
        // Setting only on a difference avoids a redundant markChanged. When from and to are the
        // same endpoint, the slot is cleared and then set again, ending with the strand.
        if (next != null && !strandId.equals(next.rawAttachedStrandId())) next.setAttachedStrandId(strandId);
    }

    /** Whether {@code endpoint} has a store holding {@code strandId}. */
    public static <B extends BlockEntityBehaviour & StrandAttachmentStore> boolean holds(
            Object endpoint, BehaviourType<B> type, UUID strandId) {
        B store = store(endpoint, type);
        // An endpoint without a store never holds a strand.
        return store != null && store.holds(strandId);
    }
}
