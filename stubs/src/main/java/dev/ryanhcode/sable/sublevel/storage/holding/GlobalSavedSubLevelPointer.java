// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class GlobalSavedSubLevelPointer {
}
