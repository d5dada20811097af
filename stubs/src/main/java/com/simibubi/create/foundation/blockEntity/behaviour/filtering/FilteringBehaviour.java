// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** An item filter slot on a block; saved as "Filter". */
public class FilteringBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FilteringBehaviour> TYPE = new BehaviourType<>("filtering");

    private ItemStack filter = ItemStack.EMPTY;

    public FilteringBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public ItemStack getFilter() {
        return filter.copy();
    }

    /**
     * Only the item is saved in this stub; Create's behaviour also saves the filter amount and
     * whether it means up to that amount.
     */
    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        if (!filter.isEmpty())
            nbt.put("Filter", filter.saveOptional(registries));
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        filter = nbt.contains("Filter") ? ItemStack.parseOptional(registries, nbt.getCompound("Filter")) : ItemStack.EMPTY;
    }
}
