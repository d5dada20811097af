// Stand-in for Create: com.simibubi.create.content.trains.entity.CarriageContraption.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class CarriageContraption extends Contraption {
    public CarriageContraptionEntity entity;
    /** Whether the carriage has train controls facing forward, and facing backward. */
    public boolean forwardControls;
    public boolean backwardControls;
    private final Direction assemblyDirection;
    /** The bogeys of the carriage other than the one it was assembled from, as offsets from it. */
    private final List<BlockPos> otherBogeys = new ArrayList<>();

    public CarriageContraption(Direction assemblyDirection) {
        this.assemblyDirection = assemblyDirection;
    }

    /**
     * Collects the carriage from its bogey at pos: the bogey and the blocks glued on to it. Train
     * controls aboard drive the train forward (toward the station, against the assembly direction)
     * when the driver's side faces along the assembly direction, else backward; the other bogeys
     * glued on are noted.
     */
    public boolean assemble(Level world, BlockPos pos) throws AssemblyException {
        if (!searchMovedStructure(world, pos, null))
            return false;
        for (StructureTemplate.StructureBlockInfo info : blocks.values()) {
            BlockState state = info.state();
            if (state.is(AllBlocks.TRAIN_CONTROLS.get())) {
                Direction facing = state.getValue(ControlsBlock.FACING);
                if (facing == assemblyDirection)
                    forwardControls = true;
                else if (facing == assemblyDirection.getOpposite())
                    backwardControls = true;
            }
            if (state.getBlock() instanceof AbstractBogeyBlock && !info.pos().equals(BlockPos.ZERO))
                otherBogeys.add(info.pos());
        }
        return true;
    }

    /** The other bogeys of the carriage, as offsets from the one it was assembled from. */
    public List<BlockPos> getOtherBogeys() {
        return otherBogeys;
    }
}
