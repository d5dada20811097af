// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    /** Gone for good. */
    REMOVED,
    /** Stored away with its chunk; it comes back when the chunk loads. */
    UNLOADED
}
