// Stand-in for Create: com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour.
package com.simibubi.create.content.kinetics.base;

public class BlockBreakingMovementBehaviour {
}
