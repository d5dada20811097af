// Stand-in for Create: com.simibubi.create.content.trains.track.TrackBlockEntity.
package com.simibubi.create.content.trains.track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the curves that start at this track, by the track block they lead to. */
public class TrackBlockEntity extends SmartBlockEntity {
    private final Map<BlockPos, BezierConnection> connections = new HashMap<>();

    public TrackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public Map<BlockPos, BezierConnection> getConnections() {
        return connections;
    }

    public void addConnection(BezierConnection connection) {
        connections.put(connection.bePositions.getSecond(), connection);
        notifyUpdate();
    }
}
