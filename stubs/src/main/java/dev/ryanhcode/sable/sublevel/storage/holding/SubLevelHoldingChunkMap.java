// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class SubLevelHoldingChunkMap {
}
