// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer.
package dev.ryanhcode.sable.sublevel.storage.serialization;

public class SubLevelSerializer {
}
