package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.common.strand.StrandAttachments;
import com.rallarel.loconautics.common.strand.StrandHolder;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

/**
 * Capability interface for block entities that can host one or more {@link SteelCableStrand}
 * endpoints. The attached ids are stored in a {@link SteelCableHolderBehaviour}; hosts may
 * override {@link #strandCapacity()}, {@link #acceptsFluidLinks()} and
 * {@link #acceptsPlainCables()} to change what they accept.
 */
public interface SteelCableHolder extends StrandHolder {
    /** Strand start trim for winch hosts. */
    double WINCH_DRUM_RADIUS = 0.375;

    /** True when this host is a winch. */
    default boolean isWinch() {
        return false;
    }

    /**
     * How far the strand start is trimmed from the attachment point: {@link #WINCH_DRUM_RADIUS}
     * for winches, 0 otherwise.
     */
    default double strandStartTrim() {
        // Example: a winch host trims the start by 0.375 blocks, and any other host by 0.
        return isWinch() ? WINCH_DRUM_RADIUS : 0;
    }

    /** Max strands this host can hold. Default: 1. */
    default int strandCapacity() {
        // With the default of 1, a second strand on the same host is refused until the first is
        // gone.
        return 1;
    }

    /** True when fluid-carrying cables are accepted. Default: false. */
    default boolean acceptsFluidLinks() {
        return false;
    }

    /** True when plain (non-fluid) cables are accepted. Default: true. */
    default boolean acceptsPlainCables() {
        return true;
    }

    /**
     * The cable-type gate: fluid-carrying types go by {@link #acceptsFluidLinks}, the rest by
     * {@link #acceptsPlainCables}.
     */
    default boolean accepts(SteelCableType type) {
        // A fluid-carrying type ignores acceptsPlainCables entirely, and a plain type ignores
        // acceptsFluidLinks.
        return type.carriesFluid() ? acceptsFluidLinks() : acceptsPlainCables();
    }

    /**
     * True if a new strand can attach, i.e. the holder's behaviour still has a free slot.
     */
    default boolean canAttachStrand() {
        return StrandAttachments.isFree(this, SteelCableHolderBehaviour.TYPE);
    }

    /** Records the strand on this host. SmartBlockEntity holders notify clients of the change. */
    default void onStrandAttached(SteelCableStrand strand) {
        StrandAttachments.attach(this, SteelCableHolderBehaviour.TYPE, strand.id);
        // Hosts that are not SmartBlockEntity get no client notify from here.
        if (this instanceof SmartBlockEntity sbe) sbe.notifyUpdate();
    }

    /** Removes the strand from this host. Mirrors {@link #onStrandAttached}. */
    default void onStrandDetached(java.util.UUID strandId) {
        StrandAttachments.detach(this, SteelCableHolderBehaviour.TYPE, strandId);
        // Like attach, only SmartBlockEntity hosts notify clients.
        if (this instanceof SmartBlockEntity sbe) sbe.notifyUpdate();
    }

    /** True if this host currently holds the given strand id. */
    default boolean holdsStrand(java.util.UUID strandId) {
        return StrandAttachments.holds(this, SteelCableHolderBehaviour.TYPE, strandId);
    }
}
