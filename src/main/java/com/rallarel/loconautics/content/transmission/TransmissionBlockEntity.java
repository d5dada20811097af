/*
 * Works out a target output speed from four layers of input and pushes it into Create's kinetic
 * network. Side redstone, link callbacks, panel drives and computer calls only record their values
 * and mark the entity dirty through refresh. The next server tick runs apply, which updates
 * POWERED and, when the signed target has moved, rebuilds the network so getRotationSpeedModifier
 * is read again. Panel drives are leases that lapse PANEL_LEASE ticks after the last call, and the
 * link pair is registered on load and released on unload or removal.
 */
package com.rallarel.loconautics.content.transmission;

import com.rallarel.loconautics.common.LinkFrequencies;
import com.rallarel.loconautics.common.LinkHolder;
import com.rallarel.loconautics.common.RedstoneLinkPair;
import com.rallarel.loconautics.trainphysics.debug.TransmissionTrace;
import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The transmission's output speed comes from its signal alone: strength 0 to 15 maps onto 0 to
 * 256 RPM, reversed while the direction signal is on. The signal is the stronger of the side
 * redstone and the speed/direction link pairs; a panel lever or switch overrides both while it
 * keeps driving, and a computer overrides everything.
 */
public class TransmissionBlockEntity extends SplitShaftBlockEntity implements LinkHolder {

    /** Ticks a panel drive holds after its last update. */
    private static final int PANEL_LEASE = 20;
    /** Target RPM changes below this do not restart the output network. */
    private static final float RPM_EPSILON = 0.01f;
    /** Every output restart adds this to the flicker score, which falls by one a tick. */
    private static final int FLICKER_STEP = 20;

    /**
     * Two frequency pairs: the first drives the speed and the second the direction; their
     * callbacks feed linkPower and linkDirection.
     */
    private final RedstoneLinkPair links;

    private int redstonePower;
    private boolean redstoneDirection;
    private int linkPower;
    private boolean linkDirection;

    private int panelPower;
    private boolean panelDirection;
    /**
     * Game time at which the panel speed lease ends; -1 means no panel has driven it, and the <
     * test reads that as expired.
     */
    private long panelSpeedUntil = -1;
    private long panelDirectionUntil = -1;

    private boolean computerDriven;
    private float computerRpm;
    private boolean computerReversed;

    /** The target the output network was last built for. */
    private float appliedRpm;
    private int flickerScore;
    /** An input changed since the last tick. */
    private boolean dirty;

    public TransmissionBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Link strength is capped at 15 like the side redstone, and the direction link counts as
        // on at any strength above 0.
        links = new RedstoneLinkPair(this, s -> { linkPower = Math.min(15, s); refresh(); },
                s -> { linkDirection = s > 0; refresh(); });
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide)
            links.register(level);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        releaseLinks();
    }

    @Override
    public void setRemoved() {
        releaseLinks();
        TransmissionTrace.removed(this);
        super.setRemoved();
    }

    @Override
    public void releaseLinks() {
        if (level != null)
            links.unregister(level);
    }

    @Override
    public void tick() {
        super.tick();
        // Decays on both client and server, one point per tick, down to 0.
        if (flickerScore > 0)
            flickerScore--;
        if (level == null || level.isClientSide)
            return;
        // A panel that stopped driving lets the redstone take over again.
        long now = level.getGameTime();
        // Example: a panel drive at time 100 holds until 120, and panelSpeed() is false from 120
        // on. This tick at exactly 120 forces apply, so the output falls back to redstone and
        // links.
        if (panelSpeedUntil == now || panelDirectionUntil == now)
            dirty = true;
        if (dirty) {
            dirty = false;
            apply();
        }
    }

    // ---------------------------------------------------------------- inputs

    /** The side redstone, from the block's neighbour updates. */
    public void setRedstone(int power, boolean direction) {
        power = Math.max(0, Math.min(15, power));
        // Unchanged readings return early, so repeated neighbour updates never mark the entity
        // dirty.
        if (power == redstonePower && direction == redstoneDirection)
            return;
        redstonePower = power;
        redstoneDirection = direction;
        refresh();
    }

    /** A panel lever bound to this transmission sets the speed signal. */
    public void driveSpeedFromPanel(int signal) {
        if (level == null)
            return;
        panelPower = Math.max(0, Math.min(15, signal));
        // Each call pushes the lease out again, so a panel must keep calling to hold the speed.
        panelSpeedUntil = level.getGameTime() + PANEL_LEASE;
        refresh();
    }

    /** A panel switch bound to this transmission sets the direction. */
    public void driveDirectionFromPanel(boolean reversed) {
        if (level == null)
            return;
        panelDirection = reversed;
        panelDirectionUntil = level.getGameTime() + PANEL_LEASE;
        refresh();
    }

    public void setComputerDrive(float rpm, boolean reversed) {
        computerDriven = true;
        // Only the magnitude is kept, clamped to 0 to 256, so a negative rpm turns the same way as
        // a positive one; the direction comes from reversed.
        computerRpm = Math.max(0, Math.min(256, Math.abs(rpm)));
        computerReversed = reversed;
        refresh();
    }

    public void clearComputerDrive() {
        if (!computerDriven)
            return;
        computerDriven = false;
        computerRpm = 0;
        computerReversed = false;
        refresh();
    }

    public boolean isComputerDriven() { return computerDriven; }
    public boolean isComputerReversed() { return computerReversed; }
    public float getComputerRpm() { return computerRpm; }

    private boolean panelSpeed() {
        return level != null && level.getGameTime() < panelSpeedUntil;
    }

    private boolean panelDirection() {
        return level != null && level.getGameTime() < panelDirectionUntil;
    }

    /** The speed signal in force, 0 to 15. */
    public int getPower() {
        // A live panel wins even when it is weaker: panel 3 against redstone 15 gives 3. Otherwise
        // the stronger of redstone and links wins. Computer drive is not consulted here, so
        // POWERED follows this signal and not the computer.
        return panelSpeed() ? panelPower : Math.max(redstonePower, linkPower);
    }

    public boolean isReversed() {
        if (computerDriven)
            return computerReversed;
        // Precedence: the computer first, then a live panel switch, then either redstone or a link
        // being on.
        return panelDirection() ? panelDirection : redstoneDirection || linkDirection;
    }

    /** The output speed the signal asks for, never negative. */
    public float getTargetRpm() {
        if (computerDriven)
            return computerRpm;
        int power = getPower();
        // Rounding up maps 1 to 18, 8 to 137 and 15 to 256, and keeps 0 at a standstill.
        return power == 0 ? 0f : (float) Math.ceil(power * 256d / 15d);
    }

    /** How restless the output has been lately; each restart adds {@value #FLICKER_STEP}. */
    public int getFlickerScore() {
        return flickerScore;
    }

    /**
     * Notes a change of input; the next tick applies it, so link callbacks and neighbour updates
     * never change the world themselves.
     */
    private void refresh() {
        if (level == null || level.isClientSide)
            return;
        dirty = true;
        setChanged();
    }

    /** Rebuilds the output network when the target changed, and shows the signal in POWERED. */
    private void apply() {
        boolean powered = getPower() > 0;
        BlockState state = getBlockState();
        if (state.hasProperty(TransmissionBlock.POWERED) && state.getValue(TransmissionBlock.POWERED) != powered)
            level.setBlock(worldPosition, state.setValue(TransmissionBlock.POWERED, powered), 3);
        // The sign carries the reversal: reversed at power 15 gives -256.
        float target = isReversed() ? -getTargetRpm() : getTargetRpm();
        // A difference below RPM_EPSILON keeps the current network, so a refresh with the same
        // target leaves the network alone and adds no flicker.
        if (Math.abs(target - appliedRpm) < RPM_EPSILON)
            return;
        appliedRpm = target;
        flickerScore += FLICKER_STEP;
        // Leaving and rejoining the network makes the propagation read the new modifier.
        detachKinetics();
        attachKinetics();
        TransmissionTrace.note(this, "target");
    }

    /** Toward the source the shaft passes its speed straight; toward the output it sets the target. */
    @Override
    public float getRotationSpeedModifier(Direction face) {
        // With no source, or on the side the power comes in, the shaft passes the speed on
        // unchanged.
        if (!hasSource() || face == getSourceFacing())
            return 1;
        float input = Math.abs(getTheoreticalSpeed());
        // A still input gives 0, which also avoids dividing by zero.
        if (input == 0)
            return 0;
        // Dividing by the input's magnitude makes the output magnitude equal the target whatever
        // the input speed: 64 RPM in with a target of 256 gives 4, and reversed gives -4.
        float modifier = getTargetRpm() / input;
        return isReversed() ? -modifier : modifier;
    }

    // ---------------------------------------------------------------- frequencies

    public void setSpeedFrequency(ItemStack first, ItemStack second) {
        links.setFirstFrequency(first, second);
        LinkFrequencies.rebind(this, links);
    }

    public void setDirectionFrequency(ItemStack first, ItemStack second) {
        links.setSecondFrequency(first, second);
        LinkFrequencies.rebind(this, links);
    }

    public ItemStack getSpeedFreqFirst() { return links.getFirstFreqA(); }
    public ItemStack getSpeedFreqSecond() { return links.getFirstFreqB(); }
    public ItemStack getDirFreqFirst() { return links.getSecondFreqA(); }
    public ItemStack getDirFreqSecond() { return links.getSecondFreqB(); }

    // ---------------------------------------------------------------- persistence

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Of the signals, only the side redstone is saved; link and panel values start at their
        // defaults after loading.
        tag.putInt("RedstonePower", redstonePower);
        tag.putBoolean("DirectionActive", redstoneDirection);
        tag.putFloat("AppliedRpm", appliedRpm);
        // The computer fields are written only while driven, because read takes the presence of
        // ComputerRpm as the drive flag.
        if (computerDriven) {
            tag.putFloat("ComputerRpm", computerRpm);
            tag.putBoolean("ComputerReversed", computerReversed);
        }
        tag.put(LinkFrequencies.TAG, LinkFrequencies.save(links, "Speed", "Dir", registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        redstonePower = tag.getInt("RedstonePower");
        redstoneDirection = tag.getBoolean("DirectionActive");
        // Restoring appliedRpm means a later apply with the same target does not rebuild the
        // network.
        appliedRpm = tag.getFloat("AppliedRpm");
        // A tag without ComputerRpm clears any computer drive; getFloat and getBoolean then read 0
        // and false.
        computerDriven = tag.contains("ComputerRpm");
        computerRpm = tag.getFloat("ComputerRpm");
        computerReversed = tag.getBoolean("ComputerReversed");
        if (tag.contains(LinkFrequencies.TAG))
            LinkFrequencies.load(tag.getCompound(LinkFrequencies.TAG), links, "Speed", "Dir", registries);
    }
}
