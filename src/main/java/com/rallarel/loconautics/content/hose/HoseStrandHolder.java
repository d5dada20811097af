/*
 * Contract a block entity fulfils to hold one hose end: it answers whether it can take a strand,
 * is told when one is attached or detached, and returns the current one or null.
 */
package com.rallarel.loconautics.content.hose;

import com.rallarel.loconautics.common.strand.StrandHolder;

import org.jetbrains.annotations.Nullable;

/**
 * A block entity that can hold one end of a {@link HoseStrand}.
 */
public interface HoseStrandHolder extends StrandHolder {
	/** True iff this endpoint can take a strand. */
	boolean canAttachStrand();

	void onStrandAttached(HoseStrand strand);

	void onStrandDetached();

	/** The attached strand, or null if there is none. */
	@Nullable
	HoseStrand getAttachedStrand();
}
