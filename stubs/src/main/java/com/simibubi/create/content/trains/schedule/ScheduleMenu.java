// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleMenu.
package com.simibubi.create.content.trains.schedule;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The menu of the schedule editor: the schedule item being edited and the player's inventory below the editor. */
public class ScheduleMenu extends AbstractContainerMenu {
    public final ItemStack contentHolder;

    public ScheduleMenu(MenuType<?> type, int id, Inventory inv, ItemStack contentHolder) {
        super(type, id);
        this.contentHolder = contentHolder;
        // The hotbar under the three inventory rows, all under the schedule panel.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++)
            addSlot(new Slot(inv, i, 46 + i % 9 * 18, i < 9 ? 304 : 228 + i / 9 * 18));
    }

    /** The client's menu: the edited schedule item comes with the opening data. */
    public ScheduleMenu(MenuType<?> type, int id, Inventory inv, RegistryFriendlyByteBuf extraData) {
        this(type, id, inv, ItemStack.parseOptional(extraData.registryAccess(), extraData.readNbt()));
    }

    /** Writes the edited schedule item for the client's menu. */
    public static void writeOpeningData(RegistryFriendlyByteBuf buffer, ItemStack contentHolder) {
        buffer.writeNbt(contentHolder.saveOptional(buffer.registryAccess()));
    }

    public boolean stillValid(Player player) {
        return true;
    }

    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
