// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3d.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3d {
}
