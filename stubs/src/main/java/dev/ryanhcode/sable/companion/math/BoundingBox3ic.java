// Stand-in for Sable: dev.ryanhcode.sable.companion.math.BoundingBox3ic.
package dev.ryanhcode.sable.companion.math;

public class BoundingBox3ic {
}
