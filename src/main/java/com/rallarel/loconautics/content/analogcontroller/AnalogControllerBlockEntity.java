/*
 * Keeps a cab controller's signed power level and sends it on redstone link frequencies. Each
 * server tick runs in a fixed order: readUser copies the seated driver's keys, stepPower moves
 * power one notch toward a target, and transmit puts the result on four link pairs. The target
 * comes from the schedule, then the held lever, then the lock, and otherwise from decay toward
 * zero. Transmitters are built lazily in send and dropped by releaseLinks whenever a pair changes
 * or the entity is invalidated; the next tick rebuilds them. The schedule calls override both
 * lever and steering until clearScheduleControl runs.
 */
package com.rallarel.loconautics.content.analogcontroller;

import com.rallarel.loconautics.common.LinkFrequencies;
import com.rallarel.loconautics.common.LinkHolder;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.controls.panel.PanelLinkTransmitter;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.UUID;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The cab controller's state: a signed power level (negative is reverse) that the driver raises
 * one notch every {@link #RAISE_TICKS} ticks while holding forward or back and that falls back a
 * notch every {@code ANALOG_DECAY_TICKS} once let go, a cruise lock, the steering input and the
 * schedule's override of all three.
 *
 * <p>The level goes out on four redstone link frequency pairs: speed carries the strength of the
 * level either way, direction is on while the level is negative, left and right while steering.
 */
public class AnalogControllerBlockEntity extends SmartBlockEntity implements MenuProvider, LinkHolder {

    /** Ticks per notch while the lever is held. */
    public static final int RAISE_TICKS = 20;
    /** Highest notch and redstone strength. */
    public static final int TOP_POWER = 15;

    /** Lever position for the renderer and ponder, power over {@link #TOP_POWER}. */
    public final LerpedFloat animSpeed = LerpedFloat.linear().startWithValue(0);

    /**
     * Signed level, kept within -maxPower to maxPower by setPowerLevel; a negative value turns on
     * the direction link.
     */
    private int power;
    /**
     * Set only from the saved tag, where read clamps it to 1 to TOP_POWER; it bounds power, the
     * lever target and the schedule target.
     */
    private int maxPower = TOP_POWER;
    /**
     * While set and nothing is held, stepPower leaves power where it is.
     */
    private boolean locked;
    /**
     * The driving player's UUID; null means no driver, and readUser then leaves all input at zero.
     */
    @Nullable
    private UUID user;

    /** The driver's input, read from the player each tick. */
    private int held;
    /**
     * Steering from the driver: -1 left, 1 right, 0 straight; it is overridden while the schedule
     * drives.
     */
    private int steer;
    /**
     * Last tick's sprint state, kept so only a rising edge toggles the lock.
     */
    private boolean wasSprinting;

    /**
     * When true, stepPower follows scheduleTarget and getSteerInput returns scheduleSteer,
     * whatever the driver holds.
     */
    private boolean scheduleControlled;
    private int scheduleTarget;
    private int scheduleSteer;

    /** Speed held while locked; NaN until the drive captures one. */
    private double cruiseSpeed = Double.NaN;
    /**
     * Consecutive ticks spent waiting for the next notch. It is reset whenever no step is pending,
     * so each new interval starts from zero.
     */
    private int stepTimer;

    /**
     * Two stacks form one frequency pair; when both are empty, send keeps no transmitter for that
     * pair.
     */
    private ItemStack forwardFirst = ItemStack.EMPTY, forwardSecond = ItemStack.EMPTY;
    private ItemStack backFirst = ItemStack.EMPTY, backSecond = ItemStack.EMPTY;
    private ItemStack leftFirst = ItemStack.EMPTY, leftSecond = ItemStack.EMPTY;
    private ItemStack rightFirst = ItemStack.EMPTY, rightSecond = ItemStack.EMPTY;

    /**
     * Built on first use in send and reused until releaseLinks clears them.
     */
    @Nullable
    private PanelLinkTransmitter forwardLink, backLink, leftLink, rightLink;

    public AnalogControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    // ---------------------------------------------------------------- tick

    @Override
    public void tick() {
        super.tick();
        // This runs on both sides, easing the lever toward power over TOP_POWER. At power -15 it
        // eases toward -1.
        animSpeed.chase(power / (double) TOP_POWER, 0.25, LerpedFloat.Chaser.EXP);
        animSpeed.tickChaser();
        // Driver input, stepping and transmitting happen only on the server.
        if (!(level instanceof ServerLevel server))
            return;
        // The keys are read first, so this tick's step uses them and this tick's transmit sends
        // the new level.
        readUser(server);
        stepPower();
        transmit();
    }

    /** Copies the driver's movement keys; a driver who left, died or sneaked gives control back. */
    private void readUser(ServerLevel server) {
        // Input is cleared every tick, so a missing driver never leaves a stale lever held.
        held = 0;
        steer = 0;
        if (user == null)
            return;
        Player player = server.getPlayerByUUID(user);
        // A null lookup (the player is not online), death or sneaking all hand control back.
        if (player == null || !player.isAlive() || player.isShiftKeyDown()) {
            releaseUser();
            return;
        }
        // zza is forward/back, xxa left (+) / right (-), as the client reports them for a seated
        // player.
        held = player.zza > 0 ? 1 : player.zza < 0 ? -1 : 0;
        // The sign is flipped: positive xxa (left) gives -1, matching getSteerInput's -1 for left.
        steer = player.xxa > 0 ? -1 : player.xxa < 0 ? 1 : 0;
        // Sprint toggles the cruise lock on its rising edge.
        boolean sprinting = player.isSprinting();
        if (sprinting && !wasSprinting)
            setLocked(!locked);
        wasSprinting = sprinting;
    }

    /** Moves the level one notch toward where the lever or the schedule wants it. */
    private void stepPower() {
        int target;
        int interval;
        // A schedule raises at RAISE_TICKS while the target lies further from zero than power, and
        // otherwise decays. From 5 toward 10 it takes a notch every 20 ticks; from 5 toward 2 it
        // uses the decay interval.
        if (scheduleControlled) {
            target = scheduleTarget;
            interval = Math.abs(target) > Math.abs(power) ? RAISE_TICKS : LoconauticsConfig.ANALOG_DECAY_TICKS.get();
        } else if (held != 0) {
            // Holding drives toward full power in the held direction: forward aims for maxPower,
            // back aims for -maxPower.
            target = held * maxPower;
            interval = RAISE_TICKS;
        } else if (locked) {
            // Locked with no input, power holds and the timer stays cleared.
            stepTimer = 0;
            return;
        } else {
            target = 0;
            interval = LoconauticsConfig.ANALOG_DECAY_TICKS.get();
        }
        if (power == target) {
            stepTimer = 0;
            return;
        }
        // A notch fires on the interval-th waiting tick. Going from 0 to 15 at RAISE_TICKS 20
        // therefore takes 300 ticks.
        if (++stepTimer < interval)
            return;
        stepTimer = 0;
        // signum keeps every step to a single notch toward the target, from either side.
        setPowerLevel(power + Integer.signum(target - power));
    }

    private void transmit() {
        // Speed carries only the size of the level. Power -7 sends 7 on speed and 15 on direction.
        int strength = Math.min(TOP_POWER, Math.abs(power));
        int steering = getSteerInput();
        forwardLink = send(forwardLink, forwardFirst, forwardSecond, strength);
        backLink = send(backLink, backFirst, backSecond, power < 0 ? TOP_POWER : 0);
        // Steering below zero (left) lights the left pair at full strength, and steering above
        // zero lights the right pair.
        leftLink = send(leftLink, leftFirst, leftSecond, steering < 0 ? TOP_POWER : 0);
        rightLink = send(rightLink, rightFirst, rightSecond, steering > 0 ? TOP_POWER : 0);
    }

    @Nullable
    private PanelLinkTransmitter send(@Nullable PanelLinkTransmitter link, ItemStack first, ItemStack second, int strength) {
        // An empty pair sends nothing, and the reference is dropped by returning null.
        if (PanelLinkTransmitter.isEmpty(first, second))
            return null;
        // A new transmitter is built with the pair as it stands; later frequency changes reach it
        // only after releaseLinks clears it.
        if (link == null)
            link = new PanelLinkTransmitter(this, first, second);
        link.transmit(level, strength);
        return link;
    }

    @Override
    public void releaseLinks() {
        // Without a level there is nothing to release from.
        if (level == null)
            return;
        for (PanelLinkTransmitter link : new PanelLinkTransmitter[] {forwardLink, backLink, leftLink, rightLink})
            if (link != null)
                link.release(level);
        // The fields are nulled so the next tick's send builds fresh transmitters from the current
        // pairs.
        forwardLink = backLink = leftLink = rightLink = null;
    }

    @Override
    public void invalidate() {
        // Links are released while level is still set, before super.invalidate runs.
        releaseLinks();
        super.invalidate();
    }

    // ---------------------------------------------------------------- driver

    /** A right click: takes control, or gives it back when the clicking player already has it. */
    public void toggleUser(Player player) {
        // A second click by the same driver releases control rather than taking it again.
        if (player.getUUID().equals(user)) {
            releaseUser();
            return;
        }
        user = player.getUUID();
        // This primes the edge detector, so a driver who is already sprinting does not flip the
        // lock on their first tick.
        wasSprinting = player.isSprinting();
        notifyUpdate();
    }

    /** Hands control back to a driver whose controller was moved, e.g. through a portal. */
    public void resumeUser(ServerPlayer player) {
        // Unlike toggleUser, this always takes control and never releases it.
        user = player.getUUID();
        wasSprinting = player.isSprinting();
        notifyUpdate();
    }

    private void releaseUser() {
        user = null;
        // Input is cleared here too, because this is also reached from a click outside the tick,
        // and heldInput would otherwise report the old lever until the next tick.
        held = 0;
        steer = 0;
        notifyUpdate();
    }

    public boolean hasUser() {
        return user != null;
    }

    @Nullable
    public UUID getCurrentUser() {
        return user;
    }

    /** The lever the driver holds: 1 forward, -1 back, 0 none. */
    public int heldInput() {
        return held;
    }

    public boolean isForwardHeld() {
        return held > 0;
    }

    public boolean isReverseHeld() {
        return held < 0;
    }

    /** -1 left, 1 right, 0 straight; the schedule's steer while it drives. */
    public int getSteerInput() {
        // While the schedule drives, its steer replaces the driver's.
        return scheduleControlled ? scheduleSteer : steer;
    }

    public boolean isLocked() {
        return locked;
    }

    private void setLocked(boolean locked) {
        this.locked = locked;
        // A fresh lock captures a fresh cruise speed.
        cruiseSpeed = Double.NaN;
        notifyUpdate();
    }

    public double cruiseSpeed() {
        return cruiseSpeed;
    }

    public void setCruiseSpeed(double speed) {
        cruiseSpeed = speed;
    }

    // ---------------------------------------------------------------- power

    public int getCurrentPower() {
        return power;
    }

    /** Sets the level at once, clamped to the notch count either way. */
    public void setCurrentPower(int power) {
        // Resetting the timer makes the next automatic notch wait a full interval after a direct
        // set.
        stepTimer = 0;
        setPowerLevel(power);
    }

    private void setPowerLevel(int power) {
        // With maxPower 15, a request of 20 becomes 15. A value equal to the current one sends no
        // update.
        power = Math.max(-maxPower, Math.min(maxPower, power));
        if (this.power == power)
            return;
        this.power = power;
        notifyUpdate();
    }

    public int getMaxPower() {
        return maxPower;
    }

    // ---------------------------------------------------------------- schedule

    public boolean isScheduleControlled() {
        return scheduleControlled;
    }

    /** The schedule takes the lever and moves it toward {@code target}, one notch at a time. */
    public void setScheduleTargetPower(int target) {
        scheduleControlled = true;
        // The target is clamped like power, so a request of -40 stores -maxPower.
        scheduleTarget = Math.max(-maxPower, Math.min(maxPower, target));
    }

    public void setScheduleSteer(int direction) {
        // Only the sign is kept: any positive value becomes 1 and any negative value becomes -1.
        scheduleSteer = Integer.signum(direction);
    }

    /** Gives the lever back in neutral, so the drive stops with the schedule. */
    public void clearScheduleControl() {
        // Power drops straight to zero and the timer resets before control returns to the driver.
        setCurrentPower(0);
        scheduleControlled = false;
        scheduleTarget = 0;
        scheduleSteer = 0;
    }

    // ---------------------------------------------------------------- frequencies

    public ItemStack getFrequencyFirst() { return forwardFirst; }
    public ItemStack getFrequencySecond() { return forwardSecond; }
    public ItemStack getFrequencyBackFirst() { return backFirst; }
    public ItemStack getFrequencyBackSecond() { return backSecond; }
    public ItemStack getFrequencyLeftFirst() { return leftFirst; }
    public ItemStack getFrequencyLeftSecond() { return leftSecond; }
    public ItemStack getFrequencyRightFirst() { return rightFirst; }
    public ItemStack getFrequencyRightSecond() { return rightSecond; }

    /** The speed pair. */
    public void setFrequency(ItemStack first, ItemStack second) {
        // Copies are stored, so later edits to the menu's ghost stacks do not change these
        // frequencies.
        forwardFirst = first.copy();
        forwardSecond = second.copy();
        relink();
    }

    /** The direction pair. */
    public void setBackwardFrequency(ItemStack first, ItemStack second) {
        backFirst = first.copy();
        backSecond = second.copy();
        relink();
    }

    public void setLeftFrequency(ItemStack first, ItemStack second) {
        leftFirst = first.copy();
        leftSecond = second.copy();
        relink();
    }

    public void setRightFrequency(ItemStack first, ItemStack second) {
        rightFirst = first.copy();
        rightSecond = second.copy();
        relink();
    }

    /** A transmitter's key is fixed, so new frequencies take new transmitters on the next tick. */
    private void relink() {
        releaseLinks();
        // relink marks the change and syncs it; the pairs are not sent out until the next tick's
        // transmit.
        notifyUpdate();
    }

    // ---------------------------------------------------------------- menu

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new AnalogControllerMenu(LoconauticsRegistries.ANALOG_CONTROLLER_MENU.get(), id, inventory, this);
    }

    /** Position, then the full tag; AnalogControllerMenu.createOnClient reads them in this order. */
    public void sendToMenu(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(worldPosition);
        // Everything written by write goes to the client, including the frequency compound.
        buffer.writeNbt(saveWithoutMetadata(buffer.registryAccess()));
    }

    // ---------------------------------------------------------------- persistence

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Power", power);
        tag.putInt("MaxPower", maxPower);
        tag.putBoolean("Locked", locked);
        // The user key is written only when there is a driver; read treats its absence as no
        // driver.
        if (user != null)
            tag.putUUID("User", user);
        tag.putBoolean("ScheduleControlled", scheduleControlled);
        tag.putInt("ScheduleTarget", scheduleTarget);
        tag.putInt("ScheduleSteer", scheduleSteer);
        CompoundTag frequency = new CompoundTag();
        LinkFrequencies.put(frequency, "Forward", forwardFirst, forwardSecond, registries);
        LinkFrequencies.put(frequency, "Back", backFirst, backSecond, registries);
        LinkFrequencies.put(frequency, "Left", leftFirst, leftSecond, registries);
        LinkFrequencies.put(frequency, "Right", rightFirst, rightSecond, registries);
        tag.put(LinkFrequencies.TAG, frequency);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        power = tag.getInt("Power");
        // A saved MaxPower of 40 becomes 15 and 0 becomes 1; without the key the default is
        // TOP_POWER.
        maxPower = tag.contains("MaxPower") ? Math.max(1, Math.min(TOP_POWER, tag.getInt("MaxPower"))) : TOP_POWER;
        locked = tag.getBoolean("Locked");
        user = tag.hasUUID("User") ? tag.getUUID("User") : null;
        scheduleControlled = tag.getBoolean("ScheduleControlled");
        scheduleTarget = tag.getInt("ScheduleTarget");
        scheduleSteer = tag.getInt("ScheduleSteer");
        // A tag without the frequency compound keeps the current pairs and their transmitters.
        if (!tag.contains(LinkFrequencies.TAG))
            return;
        CompoundTag frequency = tag.getCompound(LinkFrequencies.TAG);
        ItemStack[] forward = LinkFrequencies.get(frequency, "Forward", registries);
        ItemStack[] back = LinkFrequencies.get(frequency, "Back", registries);
        ItemStack[] left = LinkFrequencies.get(frequency, "Left", registries);
        ItemStack[] right = LinkFrequencies.get(frequency, "Right", registries);
        // The pairs are compared before they are overwritten, so a sync that repeats the same
        // frequencies keeps the live transmitters.
        boolean changed = !ItemStack.matches(forward[0], forwardFirst) || !ItemStack.matches(forward[1], forwardSecond)
                || !ItemStack.matches(back[0], backFirst) || !ItemStack.matches(back[1], backSecond)
                || !ItemStack.matches(left[0], leftFirst) || !ItemStack.matches(left[1], leftSecond)
                || !ItemStack.matches(right[0], rightFirst) || !ItemStack.matches(right[1], rightSecond);
        forwardFirst = forward[0];
        forwardSecond = forward[1];
        backFirst = back[0];
        backSecond = back[1];
        leftFirst = left[0];
        leftSecond = left[1];
        rightFirst = right[0];
        rightSecond = right[1];
        if (changed)
            releaseLinks();
    }
}
