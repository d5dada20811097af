// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3i.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3i {
}
