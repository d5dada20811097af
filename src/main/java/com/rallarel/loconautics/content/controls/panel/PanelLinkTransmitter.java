/*
 * Sends a redstone strength into Create's link network for a block entity, keyed by a pair of
 * frequency items. The owner calls transmit with its current power: the first call joins the
 * network, and later calls push only changed values. Release leaves the network. Only the two
 * stacks are saved, so a transmitter rebuilt by read starts unregistered at strength 0 and rejoins
 * on its next transmit. isAlive turns false once released or once the owner is removed.
 */
package com.rallarel.loconautics.content.controls.panel;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A redstone link transmitter on a frequency pair, owned by a block entity and registered
 * directly with Create's link network. Not a block entity itself.
 */
public final class PanelLinkTransmitter implements IRedstoneLinkable {
    private final BlockEntity owner;
    private final ItemStack first;
    private final ItemStack second;
    /**
     * Built once in the constructor and never changed, so a new frequency needs a new transmitter.
     */
    private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
    private int strength;
    /**
     * Guards against adding the same transmitter twice, and makes release do nothing if it never
     * joined.
     */
    private boolean registered;

    public PanelLinkTransmitter(BlockEntity owner, ItemStack first, ItemStack second) {
        this.owner = owner;
        // Copies are kept so that later edits to the caller's stacks do not change what write
        // saves.
        this.first = first.copy();
        this.second = second.copy();
        this.key = Couple.create(RedstoneLinkNetworkHandler.Frequency.of(first),
                RedstoneLinkNetworkHandler.Frequency.of(second));
    }

    /** Whether both frequency stacks are empty. */
    public static boolean isEmpty(ItemStack first, ItemStack second) { return first.isEmpty() && second.isEmpty(); }

    /** Rebuilds a transmitter from its saved frequency stacks. */
    public static PanelLinkTransmitter read(BlockEntity owner, CompoundTag tag, HolderLookup.Provider regs) {
        return new PanelLinkTransmitter(owner,
                ItemStack.parseOptional(regs, tag.getCompound("First")),
                ItemStack.parseOptional(regs, tag.getCompound("Second")));
    }

    /** Saves the frequency stacks. */
    public CompoundTag write(HolderLookup.Provider regs) {
        CompoundTag tag = new CompoundTag();
        tag.put("First", first.saveOptional(regs));
        tag.put("Second", second.saveOptional(regs));
        return tag;
    }

    public ItemStack first() { return first; }
    public ItemStack second() { return second; }

    public void transmit(Level level, int power) {
        if (!registered) {
            // The first signal registers this transmitter with its strength already set
            strength = power;
            registered = true;
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
        } else {
            // Repeating the same power is free: 15 then 15 returns here, while 15 then 7 updates
            // the network.
            if (power == strength) return;
            strength = power;
            Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, this);
        }
    }

    /** Leaves the network and resets the strength. */
    public void release(Level level) {
        if (!registered) return;
        registered = false;
        // Zeroed so that the strength reads 0 while the transmitter is out of the network.
        strength = 0;
        Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
    }

    @Override
    public int getTransmittedStrength() { return strength; }

    @Override
    public void setReceivedStrength(int power) {}

    /**
     * Transmit-only: received strength is ignored and the transmitter never listens.
     */
    @Override
    public boolean isListening() { return false; }

    @Override
    public boolean isAlive() { return registered && !owner.isRemoved(); }

    @Override
    public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }

    @Override
    public BlockPos getLocation() { return owner.getBlockPos(); }
}
