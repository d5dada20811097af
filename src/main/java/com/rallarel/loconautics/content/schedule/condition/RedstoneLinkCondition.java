/*
 * Checks Create's redstone link network for a live transmitter on the frequency pair held in the
 * two item slots. Each tick it builds a key from the slots and asks the network handler for every
 * link registered under that key. It flips the answer when "Inverted" is 1. Nothing is stored in
 * the context, so the result depends only on the current tick.
 */
package com.rallarel.loconautics.content.schedule.condition;

import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Waits until a redstone link on the frequency pair in slots 0 and 1 transmits, or, when
 * "Inverted" is 1, until none does.
 */
public class RedstoneLinkCondition extends ScheduleWaitCondition {

    /**
     * The two halves of the frequency key, set through setItem.
     */
    private ItemStack first = ItemStack.EMPTY;
    private ItemStack second = ItemStack.EMPTY;

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("redstone_link");
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        return Pair.of(first, Component.literal(intData("Inverted") == 1 ? "Link off" : "Link on"));
    }

    @Override
    public int slotsTargeted() {
        return 2;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == 0 ? first : slot == 1 ? second : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) first = stack;
        if (slot == 1) second = stack;
    }

    @Override
    public boolean tickCompletion(Level level, SableTrain train, CompoundTag context) {
        Couple<Frequency> key = Couple.create(Frequency.of(first), Frequency.of(second));
        boolean powered = false;
        // Any live transmitter on the pair counts, wherever it stands in the level.
        for (IRedstoneLinkable link : Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(train.level(), new Probe(key))) {
            // Receivers are skipped through isListening, and links that are no longer alive or
            // send zero strength are ignored. The loop keeps going after a hit, but the result
            // stays the same.
            if (link.isAlive() && !link.isListening() && link.getTransmittedStrength() > 0) powered = true;
        }
        // Example: with no transmitter and Inverted 1, false != true holds, so the condition is
        // met.
        return powered != (intData("Inverted") == 1);
    }

    /** Names the frequency pair to the network; it neither sends nor joins. */
    private record Probe(Couple<Frequency> getNetworkKey) implements IRedstoneLinkable {
        @Override public int getTransmittedStrength() { return 0; }
        @Override public void setReceivedStrength(int power) { }
        @Override public boolean isListening() { return true; }
        /**
         * The probe is neither alive nor a sender, so the loop above skips it even if the network
         * lists it.
         */
        @Override public boolean isAlive() { return false; }
        @Override public BlockPos getLocation() { return BlockPos.ZERO; }
    }
}
