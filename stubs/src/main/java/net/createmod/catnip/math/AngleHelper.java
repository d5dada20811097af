// Stand-in for Catnip: net.createmod.catnip.math.AngleHelper.
package net.createmod.catnip.math;

public class AngleHelper {
}
