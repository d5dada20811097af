// Stand-in for Create: com.simibubi.create.content.trains.schedule.destination.TextScheduleInstruction.
package com.simibubi.create.content.trains.schedule.destination;

import net.createmod.catnip.data.Pair;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** An instruction configured by one line of text (a station filter, an address). */
public abstract class TextScheduleInstruction extends ScheduleInstruction {
    protected String getLabelText() {
        return textData("Text");
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(getSecondLineIcon(), Component.literal(getLabelText()));
    }

    @Override
    public boolean supportsConditions() {
        return true;
    }
}
