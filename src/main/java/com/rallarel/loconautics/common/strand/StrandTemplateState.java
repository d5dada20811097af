package com.rallarel.loconautics.common.strand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Saves a block entity's strands as records in {@code StrandRecords}. When the
 * block entity is loaded during placement (and not from a client packet), the
 * records move to {@code StrandPending} instead of connecting; {@link #tick}
 * then rebuilds each of them once its far end is found.
 */
public final class StrandTemplateState {
    private static final String RECORDS = "StrandRecords";
    private static final String PENDING = "StrandPending";

    /** ~10 s at 20 ticks per second. */
    private static final int GIVE_UP_TICKS = 200;

    private final StrandTemplateKind kind;
    private final List<CompoundTag> records = new ArrayList<>();
    private final List<CompoundTag> pending = new ArrayList<>();
    private int waited;

    public StrandTemplateState(StrandTemplateKind kind) { this.kind = kind; }

    /**
     * Writes the strand records. Server side: snapshot from the live ids.
     * Otherwise: re-write the held records.
     */
    public void write(CompoundTag nbt, BlockEntity be, Collection<UUID> ids) {
        List<CompoundTag> live = new ArrayList<>();
        if (be.getLevel() instanceof ServerLevel level) {
            for (UUID id : ids) {
                CompoundTag record = kind.snapshot(level, be, id);
                if (record != null) live.add(record);
            }
        } else {
            // Client side has no live strands, so the records last read are written back
            // unchanged.
            live.addAll(records);
        }
        putList(nbt, RECORDS, live);
        // Pending records are saved too, so records still waiting for their far end survive a save
        // and reload.
        putList(nbt, PENDING, pending);
    }

    /**
     * Reads the strand records and, during placement, moves them to {@code pending}.
     * Returns whether the records were moved.
     */
    public boolean read(CompoundTag nbt, boolean fromPacket) {
        records.clear();
        pending.clear();
        readList(nbt, RECORDS, records);
        readList(nbt, PENDING, pending);
        if (!fromPacket && StrandTemplates.isPlacing()) {
            // Placed strands don't connect right away; they wait in pending for their far end.
            for (CompoundTag record : records) {
                // Skips ids already pending, so reading the same data twice adds no duplicates.
                if (!hasPending(record.getUUID("Id"))) pending.add(record);
            }
            records.clear();
            waited = 0;
            return true;
        }
        return false;
    }

    /** Whether a pending record with this id exists. */
    public boolean hasPending(UUID id) {
        return pending.stream().anyMatch(r -> r.getUUID("Id").equals(id));
    }

    /** Removes the pending record with this id. */
    public void dropPending(UUID id) {
        pending.removeIf(r -> r.getUUID("Id").equals(id));
    }

    /**
     * Each tick: rebuild every pending record whose far end is found, and drop
     * all pending records after {@link #GIVE_UP_TICKS} ticks in a row with an
     * unresolved record.
     */
    public void tick(BlockEntity be) {
        if (pending.isEmpty() || !(be.getLevel() instanceof ServerLevel level)) return;
        boolean stuck = false;
        // Iterates a copy because records are removed from pending inside the loop.
        for (CompoundTag record : new ArrayList<>(pending)) {
            BlockEntity far = findFar(level, be, record);
            if (far == null) {
                stuck = true;
                continue;
            }
            // Remove the record from both ends before connecting, so the far
            // end doesn't rebuild the same strand again.
            pending.remove(record);
            StrandTemplateState farState = kind.stateOf(far);
            if (farState != null) farState.dropPending(record.getUUID("Id"));
            kind.restore(level, be, far, record);
        }
        // waited counts consecutive ticks with at least one unresolved record. Any tick where all
        // are found resets it, and pending is dropped on the 201st such tick.
        waited = stuck ? waited + 1 : 0;
        if (waited > GIVE_UP_TICKS) {
            pending.clear();
            waited = 0;
        }
        // Marked changed every tick while records are pending, so the shrinking list gets saved.
        be.setChanged();
    }

    /** The far end of a pending record: loaded, of the recorded block and, if it has a state, holding the same id. */
    @Nullable
    private BlockEntity findFar(ServerLevel level, BlockEntity be, CompoundTag record) {
        int[] far = record.getIntArray("Far");
        if (far.length != 3) return null;
        // The structure may have been rotated or mirrored: try all four rotations
        // of the horizontal offset and their mirrors; the vertical offset stays.
        int x = far[0];
        int z = far[2];
        // Example: offset x=2, z=1 tries (2,1), (-1,2), (-2,-1), (1,-2), (-2,1), (2,-1), (1,2),
        // (-1,-2). The first matching candidate wins.
        int[][] rotations = {{x, z}, {-z, x}, {-x, -z}, {z, -x}, {-x, z}, {x, -z}, {z, x}, {-z, -x}};
        UUID id = record.getUUID("Id");
        String farBlock = record.getString("FarBlock");
        for (int[] rotation : rotations) {
            BlockPos pos = be.getBlockPos().offset(rotation[0], far[1], rotation[1]);
            BlockEntity candidate = level.getBlockEntity(pos);
            // An offset that lands back on this block entity is never its own far end.
            if (candidate == null || candidate == be) continue;
            // The far end must be the same block as when the record was made.
            if (!farBlock.equals(BuiltInRegistries.BLOCK.getKey(candidate.getBlockState().getBlock()).toString())) continue;
            // Without a template state the kind decides whether the candidate is accepted.
            StrandTemplateState state = kind.stateOf(candidate);
            boolean holdsStrand = state == null ? kind.farMayLackRecord() : state.hasPending(id);
            if (holdsStrand) return candidate;
        }
        return null;
    }

    private static void putList(CompoundTag nbt, String key, List<CompoundTag> list) {
        // Empty lists are not written.
        if (list.isEmpty()) return;
        ListTag tag = new ListTag();
        for (CompoundTag record : list) tag.add(record.copy());
        nbt.put(key, tag);
    }

    private static void readList(CompoundTag nbt, String key, List<CompoundTag> out) {
        ListTag tag = nbt.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < tag.size(); i++) out.add(tag.getCompound(i));
    }
}
