// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalBlockEntity.
package com.simibubi.create.content.trains.signal;

import java.util.List;

import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The block of a signal: it targets a track and shows the boundary's state. */
public class SignalBlockEntity extends SmartBlockEntity {
    public TrackTargetingBehaviour<SignalBoundary> edgePoint;
    private SignalState state = SignalState.INVALID;
    private boolean powered;

    public SignalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        edgePoint = new TrackTargetingBehaviour<>(this, com.simibubi.create.content.trains.graph.EdgePointType.SIGNAL);
        behaviours.add(edgePoint);
    }

    public SignalBoundary getSignal() {
        return edgePoint.getEdgePoint();
    }

    /**
     * Joins its signal on the side it faces, takes in the redstone power it receives and shows the
     * state of that side.
     */
    @Override
    public void tick() {
        super.tick();
        SignalBoundary boundary = getSignal();
        // With no boundary, this stub leaves the last state in place. Create's signal block turns
        // invalid instead.
        if (level == null || boundary == null)
            return;
        powered = level.hasNeighborSignal(getBlockPos());
        boundary.blockEntities.get(edgePoint.getTargetDirection() == Direction.AxisDirection.POSITIVE)
            .putIfAbsent(getBlockPos(), powered);
        boundary.updateBlockEntityPower(this);
    }

    /** The signal shows red: reported as a comparator output. */
    public boolean getReportedPower() {
        return state == SignalState.RED;
    }

    public void setState(SignalState state) {
        this.state = state;
    }

    public boolean isPowered() {
        return powered;
    }

    public enum SignalState {
        RED, YELLOW, GREEN, INVALID;
    }
}
