// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel.
package dev.ryanhcode.sable.sublevel.storage;

public class HoldingSubLevel {
}
