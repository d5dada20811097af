// Stand-in for Create: com.simibubi.create.content.contraptions.actors.roller.RollerMovementBehaviour.
package com.simibubi.create.content.contraptions.actors.roller;

import com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour;

public class RollerMovementBehaviour extends BlockBreakingMovementBehaviour {
}
