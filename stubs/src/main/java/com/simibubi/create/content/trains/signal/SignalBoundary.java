// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalBoundary.
package com.simibubi.create.content.trains.signal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

/**
 * A signal on an edge. Each side (get(true): the side facing the edge's second node) keeps its signal
 * blocks with their power, its signal type, the group beyond it and the state it last showed.
 */
public class SignalBoundary extends TrackEdgePoint {
    public Couple<Map<BlockPos, Boolean>> blockEntities = Couple.create(new HashMap<>(), new HashMap<>());
    public Couple<SignalBlock.SignalType> types = Couple.create(SignalBlock.SignalType.ENTRY_SIGNAL,
        SignalBlock.SignalType.ENTRY_SIGNAL);
    public Couple<UUID> groups = Couple.create(null, null);
    public Couple<SignalBlockEntity.SignalState> cachedStates = Couple.create(SignalBlockEntity.SignalState.INVALID,
        SignalBlockEntity.SignalState.INVALID);

    /** The group on the far side of this signal when approaching from the given node's side. */
    public UUID getGroup(TrackNode side) {
        return groups.get(isPrimary(side));
    }

    /** Red by redstone: any powered signal block on that side. */
    public boolean isForcedRed(boolean primary) {
        return blockEntities.get(primary).containsValue(true);
    }

    public boolean isForcedRed(TrackNode side) {
        return isForcedRed(isPrimary(side));
    }

    /**
     * Works out each side's state: red when forced red or when the group beyond is taken by a train
     * or by another signal's reservation, else green.
     */
    public void tickState(TrackGraph graph) {
        for (boolean primary : new boolean[] {true, false}) {
            UUID groupId = groups.get(primary);
            SignalEdgeGroup group = groupId == null ? null : Create.RAILWAYS.signalEdgeGroups.get(groupId);
            // Unlike Create, this stub ignores the signal types and the graph argument, so a cross
            // signal acts like an entry signal and no side ever shows yellow. Each side is only
            // red, green or, with no known group, invalid.
            SignalBlockEntity.SignalState state = group == null ? SignalBlockEntity.SignalState.INVALID
                : isForcedRed(primary) || group.isThisOccupiedUnless(this) ? SignalBlockEntity.SignalState.RED
                : SignalBlockEntity.SignalState.GREEN;
            if (primary)
                cachedStates.setFirst(state);
            else
                cachedStates.setSecond(state);
        }
    }

    /** Records the block's power and shows the side's cached state on it. */
    public void updateBlockEntityPower(SignalBlockEntity blockEntity) {
        for (boolean front : new boolean[] {true, false}) {
            Map<BlockPos, Boolean> map = blockEntities.get(front);
            if (map.containsKey(blockEntity.getBlockPos())) {
                map.put(blockEntity.getBlockPos(), blockEntity.isPowered());
                blockEntity.setState(cachedStates.get(front));
            }
        }
    }

    /** Each side (1: toward the edge's second node, 2: the other) keeps its group, signal type and signal blocks. */
    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, DimensionPalette dimensions) {
        super.write(nbt, registries, dimensions);
        for (boolean primary : new boolean[] {true, false}) {
            String side = primary ? "1" : "2";
            if (groups.get(primary) != null)
                nbt.putUUID("Group" + side, groups.get(primary));
            nbt.putString("Type" + side, types.get(primary).name());
            ListTag signals = new ListTag();
            blockEntities.get(primary).forEach((pos, powered) -> {
                CompoundTag signal = new CompoundTag();
                signal.put("Pos", NbtUtils.writeBlockPos(pos));
                signal.putBoolean("Powered", powered);
                signals.add(signal);
            });
            nbt.put("Signals" + side, signals);
        }
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean migration, DimensionPalette dimensions) {
        super.read(nbt, registries, migration, dimensions);
        groups = Couple.create(nbt.hasUUID("Group1") ? nbt.getUUID("Group1") : null, nbt.hasUUID("Group2") ? nbt.getUUID("Group2") : null);
        types = Couple.create(SignalBlock.SignalType.valueOf(nbt.getString("Type1")), SignalBlock.SignalType.valueOf(nbt.getString("Type2")));
        for (boolean primary : new boolean[] {true, false}) {
            ListTag signals = nbt.getList("Signals" + (primary ? "1" : "2"), Tag.TAG_COMPOUND);
            for (int i = 0; i < signals.size(); i++) {
                CompoundTag signal = signals.getCompound(i);
                NbtUtils.readBlockPos(signal, "Pos").ifPresent(pos -> blockEntities.get(primary).put(pos, signal.getBoolean("Powered")));
            }
        }
    }
}
