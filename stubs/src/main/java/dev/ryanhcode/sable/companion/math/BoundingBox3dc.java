// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3dc.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3dc {
}
