// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class SubLevelHoldingChunk {
}
