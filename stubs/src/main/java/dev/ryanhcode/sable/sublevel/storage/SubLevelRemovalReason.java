// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason.
package dev.ryanhcode.sable.sublevel.storage;

public class SubLevelRemovalReason {
}
