/*
 * Exposes a bearing axle as a Create redstone link endpoint, keyed by a pair of frequencies made
 * from two item stacks. A program adds it with addToNetwork, sets a transmit strength, and reads
 * back whatever strength was last passed to setReceivedStrength. removeFromNetwork detaches it
 * again. The endpoint reports the axle's position as its location and counts as alive until the
 * axle block entity is removed.
 */
package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * A Create redstone link endpoint located at a bearing axle, through which a program transmits on
 * or listens to a frequency pair.
 */
public class CcFrequencyLink implements IRedstoneLinkable {
    private final BearingAxleBlockEntity axle;
    private final ServerLevel level;
    private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
    private final boolean listening;
    /**
     * The last value given to setReceivedStrength, and 0 until the first call.
     */
    private int receivedStrength;
    private int transmitStrength;

    public CcFrequencyLink(BearingAxleBlockEntity axle, ServerLevel level,
                           ItemStack first, ItemStack second, boolean listening) {
        this.axle = axle;
        this.level = level;
        // Each stack becomes one Frequency, and the resulting pair is the key that getNetworkKey
        // returns.
        this.key = Couple.create(RedstoneLinkNetworkHandler.Frequency.of(first),
                RedstoneLinkNetworkHandler.Frequency.of(second));
        this.listening = listening;
    }

    public void addToNetwork() {
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
    }

    public void removeFromNetwork() {
        Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
    }

    public int getReceivedStrength() { return receivedStrength; }

    /** Sets the transmitted strength, clamped to 0..15, updating the network only on a change. */
    public void setTransmitStrength(int strength) {
        // Clamping keeps the value in redstone range, so 20 becomes 15 and -3 becomes 0.
        int clamped = Math.max(0, Math.min(15, strength));
        // An unchanged value returns early, which spares the network an update on repeated sets.
        if (clamped == transmitStrength) return;
        transmitStrength = clamped;
        Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, this);
    }

    @Override
    public int getTransmittedStrength() { return transmitStrength; }

    public boolean isListening() { return listening; }

    @Override
    public boolean isAlive() { return !axle.isRemoved(); }

    public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }

    public BlockPos getLocation() { return axle.getBlockPos(); }

    public void setReceivedStrength(int strength) { receivedStrength = strength; }
}
