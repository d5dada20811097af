/*
 * Keeps the ids of strands attached to a block entity, in insertion order and capped by a capacity
 * clamped to at least 1, and saves them as an NBT list of UUIDs next to a StrandTemplateState.
 * attach and detach mark the block entity changed only when the list actually changes. holds and
 * isFree first drop ids that the world's SteelCableStrandManager no longer knows, so the capacity
 * check counts only live strands. read replaces the list from NBT and empties it again when the
 * template state's read returns true, while tick is passed on to the template state.
 */
package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.common.strand.StrandAttachmentStore;
import com.rallarel.loconautics.common.strand.StrandTemplateState;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;

/**
 * Holds the set of attached strand ids for a block entity that implements
 * {@link SteelCableHolder}, up to a capacity given to the constructor (at least 1),
 * together with the holder's {@link StrandTemplateState}.
 */
public class SteelCableHolderBehaviour extends BlockEntityBehaviour implements StrandAttachmentStore {
    /**
     * Key that SteelCableHolder's default methods pass to StrandAttachments to find this behaviour
     * on a host.
     */
    public static final BehaviourType<SteelCableHolderBehaviour> TYPE = new BehaviourType<>();

    private final List<UUID> attached = new ArrayList<>();
    private final int capacity;
    private final StrandTemplateState templateState;

    public SteelCableHolderBehaviour(SmartBlockEntity be, int capacity) {
        super(be);
        // Clamped so a capacity of 0 or less still allows one strand, for example 0 becomes 1.
        this.capacity = Math.max(1, capacity);
        this.templateState = new StrandTemplateState(SteelCableTemplateKind.INSTANCE);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /**
     * Returns the backing list itself, so changes made through it skip setChanged.
     */
    public List<UUID> attachedStrandIds() {
        return attached;
    }

    @Override
    public void attach(UUID id) {
        if (!attached.contains(id)) { // Defensive: don't double-attach.
            attached.add(id);
            blockEntity.setChanged();
        }
    }

    @Override
    public void detach(UUID id) {
        if (attached.remove(id)) {
            blockEntity.setChanged();
        }
    }

    /** Whether {@code id} is attached here. Prunes dead ids first. */
    @Override
    public boolean holds(UUID id) {
        pruneDead();
        return attached.contains(id);
    }

    /** True when another strand fits. Prunes dead ids first. */
    @Override
    public boolean isFree() {
        pruneDead();
        return attached.size() < capacity;
    }

    /** Drops ids whose strand no longer exists in the strand manager. */
    private void pruneDead() {
        // Nothing to prune while empty or before a world is set; a missing manager leaves every id
        // in place instead of dropping them all.
        if (!attached.isEmpty() && getWorld() != null) {
            SteelCableStrandManager mgr = SteelCableStrandManager.get(getWorld());
            if (mgr == null) return;
            if (attached.removeIf(id -> mgr.get(id) == null)) blockEntity.setChanged();
        }
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(nbt, registries, clientPacket);
        ListTag list = new ListTag();
        for (UUID id : attached) list.add(NbtUtils.createUUID(id));
        nbt.put("AttachedStrands", list);
        // The template state is written after the list and receives the attached ids.
        templateState.write(nbt, blockEntity, attached);
    }

    @Override
    public void tick() {
        super.tick();
        templateState.tick(blockEntity);
    }

    public StrandTemplateState templateState() {
        return templateState;
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(nbt, registries, clientPacket);
        // Cleared first so ids from an earlier state do not survive a client sync or reload.
        attached.clear();
        // NbtUtils stores each UUID as an int-array tag, so the list is read with that element
        // type.
        ListTag list = nbt.getList("AttachedStrands", net.minecraft.nbt.Tag.TAG_INT_ARRAY);
        for (int i = 0; i < list.size(); i++) {
            attached.add(NbtUtils.loadUUID(list.get(i)));
        }
        if (templateState.read(nbt, clientPacket)) attached.clear();
    }
}
