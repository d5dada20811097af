// Stand-in for Sable: dev.ryanhcode.sable.companion.math.Pose3d.
package dev.ryanhcode.sable.companion.math;

public class Pose3d {
}
