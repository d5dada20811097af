// Stand-in for Create: com.simibubi.create.content.logistics.depot.DepotBlockEntity, the stack a depot holds.
package com.simibubi.create.content.logistics.depot;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Saved as "HeldItem". */
public class DepotBlockEntity extends SmartBlockEntity {
    private ItemStack heldItem = ItemStack.EMPTY;

    public DepotBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The behaviour list is left empty in this stub, unlike Create, whose depot adds a depot
     * behaviour here that holds, moves and processes its item; this stub keeps the stack in a
     * plain field instead.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public void setHeldItem(ItemStack stack) {
        heldItem = stack;
        notifyUpdate();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (!heldItem.isEmpty())
            tag.put("HeldItem", heldItem.save(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        heldItem = tag.contains("HeldItem") ? ItemStack.parseOptional(registries, tag.getCompound("HeldItem")) : ItemStack.EMPTY;
    }
}
