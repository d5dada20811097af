// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel, a stored sub-level waiting in a holding chunk.
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

public record HoldingSubLevel(SubLevelData data, GlobalSavedSubLevelPointer pointer) {
}
