// Stand-in for Create: com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

/** An actor that breaks the blocks it moves into (drills, saws). */
public class BlockBreakingMovementBehaviour implements MovementBehaviour {
}
