// Stand-in for Create: com.simibubi.create.content.trains.track.TrackBlockEntity.
package com.simibubi.create.content.trains.track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ListTag list = new ListTag();
        for (BezierConnection connection : connections.values())
            list.add(connection.write(getBlockPos()));
        tag.put("Connections", list);
        super.write(tag, registries, clientPacket);
    }

    /** Curves are saved relative to this track, in "Connections". */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        connections.clear();
        ListTag list = tag.getList("Connections", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            BezierConnection connection = new BezierConnection(list.getCompound(i), getBlockPos());
            connections.put(connection.bePositions.getSecond(), connection);
        }
        super.read(tag, registries, clientPacket);
    }
}
