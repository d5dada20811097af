// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleScreen.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The schedule editor screen. */
public class ScheduleScreen extends AbstractSimiContainerScreen<ScheduleMenu> {
    public ScheduleScreen(ScheduleMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }
}
