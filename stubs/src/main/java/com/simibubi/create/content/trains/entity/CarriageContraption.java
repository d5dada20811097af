// Stand-in for Create: com.simibubi.create.content.trains.entity.CarriageContraption.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class CarriageContraption extends Contraption {
    public CarriageContraptionEntity entity;
    /** Whether the carriage has train controls facing forward, and facing backward. */
    public boolean forwardControls;
    public boolean backwardControls;
    private final Direction assemblyDirection;

    public CarriageContraption(Direction assemblyDirection) {
        this.assemblyDirection = assemblyDirection;
    }

    /** Collects the carriage from its bogey at pos: the bogey and the blocks glued on to it. */
    public boolean assemble(Level world, BlockPos pos) throws AssemblyException {
        return searchMovedStructure(world, pos, null);
    }
}
