// Stand-in for Create: com.simibubi.create.content.trains.schedule.IScheduleInput.
package com.simibubi.create.content.trains.schedule;

import java.util.List;

import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import net.createmod.catnip.data.Pair;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A schedule instruction or wait condition: its type id, its data, its item slots and how the editor shows it. */
public interface IScheduleInput {
    ResourceLocation getId();

    CompoundTag getData();

    void setData(HolderLookup.Provider registries, CompoundTag data);

    Pair<ItemStack, Component> getSummary();

    default int slotsTargeted() {
        return 0;
    }

    default List<Component> getTitleAs(String type) {
        ResourceLocation id = getId();
        return List.of(Component.translatable(id.getNamespace() + ".schedule." + type + "." + id.getPath()));
    }

    default ItemStack getSecondLineIcon() {
        return ItemStack.EMPTY;
    }

    default List<Component> getSecondLineTooltip(int slot) {
        return List.of();
    }

    default void setItem(int slot, ItemStack stack) {
    }

    default ItemStack getItem(int slot) {
        return ItemStack.EMPTY;
    }

    default void initConfigurationWidgets(ModularGuiLineBuilder builder) {
    }

    /** Draws an own icon in the editor; false leaves the standard one. */
    default boolean renderSpecialIcon(GuiGraphics graphics, int x, int y) {
        return false;
    }
}
