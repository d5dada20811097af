/*
 * Joins one block entity to Create's redstone link network as two receivers, each keyed by its own
 * pair of frequency items and forwarding received strength to its own callback. Callers set
 * frequencies, then call register, which first drops any live receivers and then, unless
 * PortalTwins finds a master block for the owner's position on a server level, adds a receiver for
 * each side with a non-empty frequency. Each new receiver is primed at once from its network.
 * unregister removes receivers from the level recorded at registration.
 */
package com.rallarel.loconautics.common;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.function.IntConsumer;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Two Create redstone link receivers on one block, each with its own frequency pair
 * and its own output.
 */
public final class RedstoneLinkPair {

    /**
     * Supplies the receivers' position, their liveness and the identity hash in log lines.
     */
    private final BlockEntity owner;
    private final IntConsumer onFirstStrength;
    private final IntConsumer onSecondStrength;

    /**
     * Empty until a setter runs; changes reach the network only on the next register call.
     */
    private ItemStack firstFreqA = ItemStack.EMPTY;
    private ItemStack firstFreqB = ItemStack.EMPTY;
    private ItemStack secondFreqA = ItemStack.EMPTY;
    private ItemStack secondFreqB = ItemStack.EMPTY;

    /**
     * Non-null only between a register that added it and the next unregister.
     */
    @Nullable
    private Receiver firstReceiver;
    @Nullable
    private Receiver secondReceiver;

    /** The level the live pair is registered in, kept so removal targets it exactly. */
    @Nullable
    private Level registeredIn;

    public RedstoneLinkPair(BlockEntity owner, IntConsumer onFirstStrength, IntConsumer onSecondStrength) {
        this.owner = owner;
        this.onFirstStrength = onFirstStrength;
        this.onSecondStrength = onSecondStrength;
    }

    /** File the set frequencies into the link network. Idempotent, re-run on a frequency change. */
    public void register(Level level) {
        // Clearing first makes repeat calls replace receivers instead of adding duplicates, and
        // also leaves a twin block with none when the early return below is taken.
        unregister(level);
        if (level instanceof ServerLevel server && PortalTwins.masterBlock(server, owner.getBlockPos()) != null) {
            LoconauticsConstants.LOGGER.info(
                    "[linkreg] skipped twin block {} in {}",
                    owner.getBlockPos().toShortString(), level.dimension().location());
            return;
        }
        RedstoneLinkNetworkHandler.Frequency a1 = RedstoneLinkNetworkHandler.Frequency.of(firstFreqA);
        RedstoneLinkNetworkHandler.Frequency a2 = RedstoneLinkNetworkHandler.Frequency.of(firstFreqB);
        RedstoneLinkNetworkHandler.Frequency b1 = RedstoneLinkNetworkHandler.Frequency.of(secondFreqA);
        RedstoneLinkNetworkHandler.Frequency b2 = RedstoneLinkNetworkHandler.Frequency.of(secondFreqB);
        // A side counts as set when either of its two frequencies is non-empty; for example, only
        // firstFreqA set gives hasFirst true and a key of (a1, EMPTY).
        boolean hasFirst = a1 != RedstoneLinkNetworkHandler.Frequency.EMPTY
                || a2 != RedstoneLinkNetworkHandler.Frequency.EMPTY;
        boolean hasSecond = b1 != RedstoneLinkNetworkHandler.Frequency.EMPTY
                || b2 != RedstoneLinkNetworkHandler.Frequency.EMPTY;
        if (hasFirst || hasSecond) {
            this.registeredIn = level;
            LoconauticsConstants.LOGGER.info(
                    "[linkreg] register {} in {} first={} second={} id={}",
                    owner.getBlockPos().toShortString(), level.dimension().location(),
                    hasFirst, hasSecond, System.identityHashCode(owner));
        }
        if (hasFirst) {
            firstReceiver = new Receiver(owner.getBlockPos(), Couple.create(a1, a2), owner, onFirstStrength);
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, firstReceiver);
            // Sets the output from links already on the network at registration.
            deliverCurrent(level, firstReceiver);
        }
        if (hasSecond) {
            secondReceiver = new Receiver(owner.getBlockPos(), Couple.create(b1, b2), owner, onSecondStrength);
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, secondReceiver);
            deliverCurrent(level, secondReceiver);
        }
    }

    /**
     * Prime a freshly registered receiver with the strongest transmitted strength of the
     * live, in-range links on its network, capped at 15.
     */
    private static void deliverCurrent(Level level, Receiver receiver) {
        int power = 0;
        for (IRedstoneLinkable other : Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, receiver)) {
            // The receiver itself transmits nothing, and links whose isAlive is false are ignored.
            if (other == receiver || !other.isAlive()) {
                continue;
            }
            if (RedstoneLinkNetworkHandler.withinRange(receiver, other)) {
                power = Math.max(power, other.getTransmittedStrength());
            }
        }
        // For example, in-range transmitters at 9 and 20 give 20, which is capped and delivered as
        // 15; with none, the callback receives 0.
        receiver.callback().accept(Math.min(power, 15));
    }

    public void unregister(Level level) {
        // Falls back to the given level when nothing was recorded, such as after a register that
        // added no receiver.
        Level from = registeredIn != null ? registeredIn : level;
        if (firstReceiver != null) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(from, firstReceiver);
            firstReceiver = null;
        }
        if (secondReceiver != null) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(from, secondReceiver);
            secondReceiver = null;
        }
        if (registeredIn != null) {
            LoconauticsConstants.LOGGER.info(
                    "[linkreg] unregister {} from {} id={}",
                    owner.getBlockPos().toShortString(), registeredIn.dimension().location(),
                    System.identityHashCode(owner));
            registeredIn = null;
        }
    }

    public void setFirstFrequency(ItemStack a, ItemStack b) {
        // Copies keep later changes to the caller's stacks from altering the stored frequency.
        this.firstFreqA = a.copy();
        this.firstFreqB = b.copy();
    }

    public void setSecondFrequency(ItemStack a, ItemStack b) {
        this.secondFreqA = a.copy();
        this.secondFreqB = b.copy();
    }

    /**
     * Returns the stored stack itself, not a copy.
     */
    public ItemStack getFirstFreqA() {
        return firstFreqA;
    }

    public ItemStack getFirstFreqB() {
        return firstFreqB;
    }

    public ItemStack getSecondFreqA() {
        return secondFreqA;
    }

    public ItemStack getSecondFreqB() {
        return secondFreqB;
    }

    /**
     * A bare receiver. Transmits nothing, stays alive while its host block entity
     * is not removed, and routes received strength to the output it was built for.
     */
    private record Receiver(
            BlockPos pos,
            Couple<RedstoneLinkNetworkHandler.Frequency> key,
            BlockEntity be,
            IntConsumer callback) implements IRedstoneLinkable {

        @Override
        public int getTransmittedStrength() {
            return 0;
        }

        /**
         * Always reports listening, so the network can route strength to it.
         */
        public boolean isListening() {
            return true;
        }

        @Override
        public boolean isAlive() {
            // Goes dead once the host block entity is removed, whether or not unregister ran.
            return !be.isRemoved();
        }

        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            return key;
        }

        public BlockPos getLocation() {
            return pos;
        }

        /**
         * Passes strength straight to the callback without the 15 cap that deliverCurrent applies.
         */
        public void setReceivedStrength(int strength) {
            callback.accept(strength);
        }
    }
}
