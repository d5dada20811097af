// Stand-in for Create: com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity.
package com.simibubi.create.content.redstone.link;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A redstone link block: a transmitter sends its input, a receiver keeps what it got. */
public class RedstoneLinkBlockEntity extends SmartBlockEntity {
    private int transmittedSignal;
    private int receivedSignal;
    private LinkBehaviour link;

    public RedstoneLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        boolean receiver = getBlockState().hasProperty(RedstoneLinkBlock.RECEIVER) && getBlockState().getValue(RedstoneLinkBlock.RECEIVER);
        link = receiver ? LinkBehaviour.receiver(this, this::setSignal)
            : LinkBehaviour.transmitter(this, () -> transmittedSignal);
        behaviours.add(link);
    }

    /** Sets the strength a receiver puts out, powering its block and its neighbours. */
    public void setSignal(int power) {
        if (receivedSignal == power)
            return;
        receivedSignal = power;
        if (level == null || level.isClientSide)
            return;
        // This stub applies the change at once. Create only marks the change, then sets POWERED
        // and updates neighbours on the block entity's next tick.
        level.setBlock(worldPosition, getBlockState().setValue(RedstoneLinkBlock.POWERED, power > 0), 2);
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
    }

    public int getReceivedSignal() {
        return receivedSignal;
    }

    /** A sender sends the redstone strength it gets from its neighbours. */
    public void transmit(int power) {
        if (transmittedSignal == power)
            return;
        transmittedSignal = power;
        link.notifySignalChange();
    }

}
