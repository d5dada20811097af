// Stand-in for Sable: dev.ryanhcode.sable.companion.math.Pose3dc.
package dev.ryanhcode.sable.companion.math;

public class Pose3dc {
}
