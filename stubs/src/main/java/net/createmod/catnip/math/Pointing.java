// Stand-in for Catnip: net.createmod.catnip.math.Pointing.
package net.createmod.catnip.math;

public class Pointing {
}
