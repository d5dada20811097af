// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData.
package dev.ryanhcode.sable.sublevel.storage.serialization;

public class SubLevelData {
}
