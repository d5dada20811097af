// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleMenu.
package com.simibubi.create.content.trains.schedule;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** The menu of the schedule editor. */
public class ScheduleMenu extends AbstractContainerMenu {
    public ScheduleMenu(MenuType<?> type, int id) {
        super(type, id);
    }

    public boolean stillValid(Player player) {
        return true;
    }

    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
