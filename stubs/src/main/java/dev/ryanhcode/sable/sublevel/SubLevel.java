// Stand-in for Sable: dev.ryanhcode.sable.sublevel.SubLevel.
package dev.ryanhcode.sable.sublevel;

public class SubLevel {
}
