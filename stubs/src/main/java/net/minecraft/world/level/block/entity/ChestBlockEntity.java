// Stand-in for Minecraft: net.minecraft.world.level.block.entity.ChestBlockEntity.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots, saved under "Items" with each stack's slot. */
public class ChestBlockEntity extends BlockEntity implements Container {
    /**
     * This stub keeps no custom name, lock or loot table, unlike Minecraft's chest.
     */
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(27, ItemStack.EMPTY));

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.CHEST, pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = items.get(slot).split(amount);
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Unlike Minecraft's chest, this stub does not cut the stack down to the slot's stack
        // limit.
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        clearContent();
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < items.size()) {
                items.set(slot, ItemStack.parseOptional(registries, entry));
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) {
                CompoundTag entry = (CompoundTag) items.get(slot).save(registries);
                entry.putByte("Slot", (byte) slot);
                list.add(entry);
            }
        }
        tag.put("Items", list);
    }
}
