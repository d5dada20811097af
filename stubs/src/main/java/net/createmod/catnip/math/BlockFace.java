// Stand-in for Catnip: net.createmod.catnip.math.BlockFace.
package net.createmod.catnip.math;

public class BlockFace {
}
