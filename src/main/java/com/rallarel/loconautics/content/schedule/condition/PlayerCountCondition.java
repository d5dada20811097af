/*
 * Counts the players riding the whole consist on every tick and compares that number with the
 * stored "Count". The test is exact or a minimum, depending on "Exact"; nothing is kept in the
 * context.
 */
package com.rallarel.loconautics.content.schedule.condition;

import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.storage.ConsistAccess;

import net.createmod.catnip.data.Pair;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Waits until exactly "Count" players ride the consist, or at least that many when "Exact" is not
 * 0 (the editor's "or above").
 */
public class PlayerCountCondition extends ScheduleWaitCondition {

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("player_count");
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        // With Exact set, the text gains a "≥" prefix to match the at-least test in
        // tickCompletion.
        return Pair.of(ItemStack.EMPTY, Component.literal((intData("Exact") != 0 ? "\u2265 " : "") + intData("Count") + " players"));
    }

    @Override
    public boolean needsBody() {
        return true;
    }

    @Override
    public boolean tickCompletion(Level level, SableTrain train, CompoundTag context) {
        int aboard = ConsistAccess.countPlayersAboard(train.level(), train.car().subLevelId(), carriageIndex());
        // Example: Count 2 with Exact 0 is met by 2 riders but not by 3; with Exact 1 it is met by
        // 2 or 3.
        return intData("Exact") != 0 ? aboard >= intData("Count") : aboard == intData("Count");
    }
}
