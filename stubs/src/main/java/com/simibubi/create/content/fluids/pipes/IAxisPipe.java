// Stand-in for Create: com.simibubi.create.content.fluids.pipes.IAxisPipe.
package com.simibubi.create.content.fluids.pipes;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** A pipe that runs along one axis. */
public interface IAxisPipe {
    Direction.Axis getAxis(BlockState state);
}
