package com.rallarel.loconautics.common.strand;

import java.util.UUID;

/**
 * A component that can hold strands attached to it. For block entities that hold
 * at most one strand in their own field, see {@link SingleStrandAttachment}.
 */
public interface StrandAttachmentStore {
    /**
     * StrandAttachments.attach calls this without checking isFree first.
     */
    void attach(UUID strandId);
    void detach(UUID strandId);
    boolean holds(UUID strandId);
    /** Whether the store can take another strand. */
    boolean isFree();
}
