// Stand-in for Sable: dev.ryanhcode.sable.util.LevelAccelerator.
package dev.ryanhcode.sable.util;

public class LevelAccelerator {
}
