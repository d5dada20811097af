package com.rallarel.loconautics.common.copycat;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The block entity half of the copycat: which block state it is wearing and
 * which item paid for it, so the item can be given back. Changes are marked
 * dirty and synced to clients.
 */
public class CopycatMaterialStore {

    private final BlockEntity owner;

    /**
     * The copycat base is the "no material" value that hasCustomMaterial tests against.
     */
    private BlockState material = AllBlocks.COPYCAT_BASE.getDefaultState();

    /** A single item of the stack that paid for the material. */
    private ItemStack consumed = ItemStack.EMPTY;

    public CopycatMaterialStore(BlockEntity owner) { this.owner = owner; }

    public BlockState material() { return material; }

    public boolean hasCustomMaterial() { return !AllBlocks.COPYCAT_BASE.has(material); }

    public ItemStack consumed() { return consumed; }

    public void setMaterial(BlockState material) { this.material = material; push(); }

    /**
     * A one-item copy, so shrinking the caller's stack later leaves the stored item unchanged.
     */
    public void setConsumed(ItemStack consumed) { this.consumed = consumed.copyWithCount(1); push(); }

    /** Drops the material back to the copycat base and forgets the consumed item. */
    public void reset() {
        material = AllBlocks.COPYCAT_BASE.getDefaultState();
        consumed = ItemStack.EMPTY;
        push();
    }

    /**
     * Rotates or toggles the material's state: open trapdoors flip their half;
     * otherwise facing, horizontal facing (clockwise), axis, horizontal axis or
     * lit, whichever comes first.
     *
     * @return {@code false} when there's nothing to change
     */
    public boolean cycleMaterial() {

        // Trapdoors also have HORIZONTAL_FACING, so this check must come first. Closed trapdoors
        // fall through and rotate instead.
        if (material.hasProperty(TrapDoorBlock.HALF) && material.getOptionalValue(TrapDoorBlock.OPEN)
            .orElse(false)) {
            setMaterial(material.cycle(TrapDoorBlock.HALF));
            return true;
        }

        if (material.hasProperty(BlockStateProperties.FACING)) {
            setMaterial(material.cycle(BlockStateProperties.FACING));
            return true;
        }

        if (material.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            // Steps clockwise, for example NORTH to EAST to SOUTH to WEST and back.
            setMaterial(material.setValue(BlockStateProperties.HORIZONTAL_FACING,
                material.getValue(BlockStateProperties.HORIZONTAL_FACING)
                    .getClockWise()));
            return true;
        }

        if (material.hasProperty(BlockStateProperties.AXIS)) {
            setMaterial(material.cycle(BlockStateProperties.AXIS));
            return true;
        }

        if (material.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)) {
            setMaterial(material.cycle(BlockStateProperties.HORIZONTAL_AXIS));
            return true;
        }

        if (material.hasProperty(BlockStateProperties.LIT)) {
            setMaterial(material.cycle(BlockStateProperties.LIT));
            return true;
        }
        return false;
    }

    /**
     * Marks the owner for saving, syncs SmartBlockEntity data, and sends a block update with flag
     * 3 so clients re-render. Before the owner has a level, it is only marked changed.
     */
    private void push() {
        owner.setChanged();

        if (owner instanceof SmartBlockEntity smartBE)
            smartBE.sendData();

        Level level = owner.getLevel();
        if (level != null) {
            BlockState state = owner.getBlockState();
            level.sendBlockUpdated(owner.getBlockPos(), state, state, 3);
        }

    }

    /* Persistence */

    /** Full save, including the consumed item's components. */
    public void write(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Material", NbtUtils.writeBlockState(material));
        if (!consumed.isEmpty())
            tag.put("Consumed", consumed.save(registries));
    }

    /** Like {@link #write}, but the consumed item is saved without its components. */
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Material", NbtUtils.writeBlockState(material));
        if (!consumed.isEmpty()) {
            // The count is kept, which is one for anything set through setConsumed.
            ItemStack plain = new ItemStack(consumed.getItemHolder(), consumed.getCount(), 
                DataComponentPatch.EMPTY);
            tag.put("Consumed", plain.save(registries));
        }
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        BlockState before = material;

        // A missing tag falls back to the copycat base, the same as a fresh store.
        material = tag.contains("Material") 
            ? NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), tag.getCompound("Material"))
            : AllBlocks.COPYCAT_BASE.getDefaultState();

        consumed = tag.contains("Consumed") ? ItemStack.parseOptional(registries, tag.getCompound("Consumed")) : ItemStack.EMPTY;

        // Block states are shared canonical instances, so a reference check detects a change. Only
        // client packets trigger a redraw.
        if (clientPacket && before != material)
            redraw();
    }

    /** Refreshes the model data and asks the client to re-render the block. */
    private void redraw() {
        owner.requestModelDataUpdate();

        Level level = owner.getLevel();
        if (level == null)
            return;

        BlockState state = owner.getBlockState();

        level.sendBlockUpdated(owner.getBlockPos(), state, state, 1 << 4);
    }

}
