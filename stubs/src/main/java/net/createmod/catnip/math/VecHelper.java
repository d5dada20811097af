// Stand-in for Catnip: net.createmod.catnip.math.VecHelper.
package net.createmod.catnip.math;

public class VecHelper {
}
