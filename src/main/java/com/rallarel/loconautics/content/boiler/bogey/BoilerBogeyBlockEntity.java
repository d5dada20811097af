package com.rallarel.loconautics.content.boiler.bogey;

import com.rallarel.loconautics.common.LinkHolder;
import com.rallarel.loconautics.common.RedstoneLinkPair;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.boiler.BoilerLookup;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.drive.AxleGearing;
import com.rallarel.loconautics.trainphysics.drive.AxleImpact;
import com.rallarel.loconautics.trainphysics.drive.TrainDriveSource;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.bogey.BogeyStyle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Driven bogey powered by the boiler whose firebox or body sits directly above it. Speed, direction and
 * steering come from redstone link frequency pairs; the bogey has no gearing of its own.
 */
public class BoilerBogeyBlockEntity extends AbstractBogeyBlockEntity implements MenuProvider, LinkHolder, TrainDriveSource {
    private final RedstoneLinkPair throttleLinks;
    private final RedstoneLinkPair steerLinks;

    /**
     * Redstone inputs, changed only through the setters below, which skip unchanged values so
     * setChanged runs only on a real change.
     */
    private int speedPower;
    private boolean reversed;
    private boolean left;
    private boolean right;

    /** Ticks between lookups of the boiler above. */
    private static final long LOOKUP_TICKS = 20;
    /** Game time at which the bogey was first loaded on the server. */
    private long placedTime;
    
    /** Slope of the track under this bogey, in degrees, never negative. */
    private double slopeAngleDeg;

    /** Mass share last handed over through {@link #setConsistLoad}. */
    private double massShare;

    /** Whether this bogey faces against its train, as last handed over through {@link #setConsistLoad}. */
    private boolean opposed;

    /**
     * Starts one full interval in the past, so the first boiler() call does a lookup at once, even
     * at game time 0.
     */
    private long lookedUp = -LOOKUP_TICKS;
    @Nullable
    private FireboxBlockEntity boiler;
    private final BoilerBogeySteam steam = new BoilerBogeySteam();

    /** Client-side steam release effect ( see {@link BoilerBogeySteam} ). */
    public void clientTick() {
        steam.tick(level, worldPosition);
    }

    public BoilerBogeyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Throttle pair: the first frequency's strength is the speed, and any signal above 0 on
        // the second means reversed.
        throttleLinks = new RedstoneLinkPair(this, this::setSpeedPower, s -> setReversed(s > 0));
        // Steer pair: the first frequency turns left on and the second turns right on; each is on
        // while its signal is above 0.
        steerLinks = new RedstoneLinkPair(this, s -> setLeft(s > 0), s -> setRight(s > 0));
    }

    @Override
    public BogeyStyle getDefaultStyle() {
        return BoilerBogeyStyles.BOILER;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Links and the placed time are handled on the server only; the client never registers
        // links.
        if (level == null || level.isClientSide)
            return;
        // 0 means not yet set, so a time restored by loadAdditional is kept across reloads.
        if (placedTime == 0)
            placedTime = level.getGameTime();
        registerLinks();
    }

    @Override
    public void setRemoved() {
        // Links and the reported steam demand are dropped before removal, so the boiler stops
        // counting this bogey.
        releaseLinks();
        if (boiler != null)
            boiler.clearBogeyDemand(worldPosition);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Links are released on unload and registered again by onLoad.
        releaseLinks();
    }

    @Override
    public void releaseLinks() {
        if (level == null)
            return;
        throttleLinks.unregister(level);
        steerLinks.unregister(level);
    }

    private void registerLinks() {
        throttleLinks.register(level);
        steerLinks.register(level);
    }

    // ---------------------------------------------------------------- state & inputs

    public int speedPower() { return speedPower; }
    public boolean isReversed() { return reversed; }
    /** Steer command: -1 left, +1 right, 0 straight ( also when both or neither are active ). */
    public int steerInput() { return left == right ? 0 : left ? -1 : 1; }

    private void setSpeedPower(int power) {
        // Clamped to the redstone range 0-15.
        power = Math.max(0, Math.min(15, power));
        if (speedPower == power) return;
        speedPower = power;
        setChanged();
    }

    private void setReversed(boolean reversed) {
        if (this.reversed == reversed) return;
        this.reversed = reversed;
        setChanged();
    }

    private void setLeft(boolean left) {
        if (this.left == left) return;
        this.left = left;
        setChanged();
    }

    private void setRight(boolean right) {
        if (this.right == right) return;
        this.right = right;
        setChanged();
    }

    /** Speed frequency ( filter A / B ). */
    public void setSpeedFrequency(ItemStack filterA, ItemStack filterB) {
        throttleLinks.setFirstFrequency(filterA, filterB);
        rebind(throttleLinks);
    }

    /** Direction frequency ( filter A / B ). */
    public void setDirectionFrequency(ItemStack filterA, ItemStack filterB) {
        throttleLinks.setSecondFrequency(filterA, filterB);
        rebind(throttleLinks);
    }

    /** Left frequency ( filter A / B ). */
    public void setLeftFrequency(ItemStack filterA, ItemStack filterB) {
        steerLinks.setFirstFrequency(filterA, filterB);
        rebind(steerLinks);
    }

    /** Right frequency ( filter A / B ). */
    public void setRightFrequency(ItemStack filterA, ItemStack filterB) {
        steerLinks.setSecondFrequency(filterA, filterB);
        rebind(steerLinks);
    }

    /** Re-register the link pair on the new frequencies, then persist and sync the block. */
    private void rebind(RedstoneLinkPair pair) {
        // Only the server registers the pair; the save and block update still run on both sides so
        // the new frequencies persist and reach clients.
        if (level != null && !level.isClientSide)
            pair.register(level);
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    // ---------------------------------------------------------------- power

    /**
     * The boiler controller for the boiler body or firebox directly above, looked up at most once every
     * {@link #LOOKUP_TICKS} ticks. Null on the client and when nothing suitable sits above.
     */
    @Nullable
    public FireboxBlockEntity boiler() {
        if (level == null || level.isClientSide) return null;
        long now = level.getGameTime();
        // A removed boiler is dropped and the timer reset, so the lookup below runs on this call
        // and not up to 20 ticks later.
        if (boiler != null && boiler.isRemoved()) {
            boiler = null;
            lookedUp = -LOOKUP_TICKS;
        }
        if (now - lookedUp < LOOKUP_TICKS)
            return boiler;
        lookedUp = now;
        BlockPos above = worldPosition.above();
        // Only a boiler body or firebox directly above counts; anything else clears the cached
        // boiler until the next lookup.
        boolean mounted = level.getBlockState(above).is(BoilerTags.BOILER_BODY)
                || level.getBlockState(above).is(BoilerTags.BOILER_FIREBOX);
        boiler = mounted ? BoilerLookup.controllerFor(level, above) : null;
        return boiler;
    }

    /** The boiler's drive pressure, or 0 without a boiler. */
    private float pressure() {
        FireboxBlockEntity boiler = boiler();
        return boiler == null ? 0f : boiler.drivePressure();
    }

    /** Boiler pressure scaled by {@link #wheelFactor}. */
    @Override
    public double powerFraction() {
        return pressure() * wheelFactor();
    }

    /** 1 plus the configured bonus for every wheel pair beyond the first. */
    private double wheelFactor() {
        // Example with a bonus of 0.1 and 3 wheel pairs: 1 + 0.1 * 2 = 1.2. Zero or one pair gives
        // 1.
        return 1.0 + LoconauticsConfig.WHEEL_PAIR_BONUS.get() * Math.max(0, wheelPairs() - 1);
    }

    @Override
    public double trainMass() {
        return massShare;
    }

    /** Number of added wheel pairs ( see {@link BoilerBogeyWheels#read} ). */
    public int wheelPairs() {
        return BoilerBogeyWheels.read(getBogeyData());
    }

    /** Toggle which side the pistons are on. */
    public void flipPistons() {
        setPistonsRear(!BoilerBogeyWheels.pistonsRear(getBogeyData()));
    }

    public void setPistonsRear(boolean rear) {
        getBogeyData().putBoolean(BoilerBogeyWheels.PISTONS_REAR_KEY, rear);
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /** Add a wheel pair; false when already at the maximum. */
    public boolean addWheelPair() {
        int pairs = wheelPairs();
        if (pairs >= BoilerBogeyWheels.MAX_PAIRS) return false;
        // Writes the raw count; read() clamps it again into range.
        getBogeyData().putInt(BoilerBogeyWheels.KEY, pairs + 1);
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        return true;
    }

    /** Remove a wheel pair; false when none are left. */
    public boolean removeWheelPair() {
        int pairs = wheelPairs();
        if (pairs <= BoilerBogeyWheels.MIN_PAIRS) return false;
        getBogeyData().putInt(BoilerBogeyWheels.KEY, pairs - 1);
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        return true;
    }

    public boolean isOpposed() {
        return opposed;
    }

    // ---------------------------------------------------------------- drive source

    @Override
    public BlockPos driverBogeyPos() {
        return worldPosition;
    }

    @Override
    public Direction frontLocal() {
        Direction.Axis axis = getBlockState().getValue(AbstractBogeyBlock.AXIS);
        FireboxBlockEntity boiler = boiler();
        if (boiler != null) {
            // The front is the opposite of the boiler controller's horizontal facing, so that
            // block must have HORIZONTAL_FACING.
            Direction f = level.getBlockState(boiler.getBlockPos())
                .getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
            if (f.getAxis() == axis) return f;
        }
        // No boiler, or one facing across the bogey's axis: default to the positive direction of the axis.
        return Direction.get(Direction.AxisDirection.POSITIVE, axis);
    }

    /** Redstone speed mapped to 0-256 rpm, scaled by boiler pressure and rounded to an even value. */
    @Override
    public double rawRpm() {
        // Example: power 7 gives ceil(119.47) = 120; at pressure 0.51 that is 61.2, halved 30.6,
        // rounded 31, doubled 62.
        double rpm = Math.round(java.lang.Math.ceil(speedPower * 256d / 15d) * pressure() / 2d) * 2d;
        return reversed ? -rpm : rpm;
    }

    /** {@link #rawRpm} while the boiler has pressure and its pool is not overdrawn by bogeys, else 0. */
    @Override
    public double effectiveRpm() {
        FireboxBlockEntity boiler = boiler();
        // A pool overdrawn by bogeys stops this bogey outright instead of slowing it.
        if (boiler == null || !isPlumbed() || boiler.pool().bogeysOverdrawn()) return 0;
        return rawRpm();
    }

    /** Plumbed only while the boiler above has pressure. */
    @Override
    public boolean isPlumbed() {
        return pressure() > 0;
    }

    @Override
    public long getPlacedTime() {
        return placedTime;
    }

    @Override
    public int getSteerInput() {
        return steerInput();
    }

    /** A bogey has no gearbox. */
    @Override
    public int gear() {
        return 0;
    }

    @Override
    public double gearRatio() {
        return 1.0;
    }

    @Override
    public double maxGearRatio() {
        return 1.0;
    }

    /** No gearing: the load is just the direct impact. */
    @Override
    public AxleGearing.Load gearingLoad(double massShare, boolean opposed, boolean gearsEnabled) {
        // Only the direct impact is filled in; the gearing entry is null.
        return new AxleGearing.Load(null, 0, 0, 0, directImpact(massShare, opposed), 0);
    }

    @Override
    public double directImpact(double massShare, boolean opposed) {
        return AxleImpact.of(massShare, slopeAngleDeg, opposed);
    }

    /** Stores the mass share and facing, and reports this bogey's steam demand to the boiler. */
    @Override
    public void setConsistLoad(double massShare, boolean opposed, int group, double ownStrength,
                            double netStrength, double slipFactor, int groupSize, AxleGearing.Gearing gearing) {
        // Kept for trainMass() and isOpposed(); demand is reported anew on every call, so the
        // boiler sees the latest load and speed.
        this.massShare = massShare;
        this.opposed = opposed;
        FireboxBlockEntity boiler = boiler();
        if (boiler != null)
            // Demand grows with the load, the rotation speed and the wheel bonus.
            boiler.reportBogeyDemand(worldPosition, (float) (directImpact(massShare, opposed) * java.lang.Math.abs(rawRpm()) * wheelFactor()));
    }

    @Override
    public void setSlopeAngle(double degrees) {
        // Negative angles are stored as 0.
        slopeAngleDeg = Math.max(0, degrees);
    }

    // The bogey has no gearing of its own to reset.
    @Override
    public void resetGearing() {}

    // ---------------------------------------------------------------- accessors

    public RedstoneLinkPair throttleLinks() { return throttleLinks; }
    public RedstoneLinkPair steerLinks() { return steerLinks; }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.loconautics.boiler_bogey");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new BoilerBogeyMenu(LoconauticsRegistries.BOILER_BOGEY_MENU.get(), id, inventory, this);
    }

    // ---------------------------------------------------------------- menu sync

    public void sendToMenu(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(worldPosition);
        // Position first, then the full tag; BoilerBogeyMenu.createOnClient reads them back in
        // this order.
        buffer.writeNbt(saveWithoutMetadata(buffer.registryAccess()));
    }

    // ---------------------------------------------------------------- persistence

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        tag.putInt("SpeedPower", speedPower);
        tag.putBoolean("Reversed", reversed);
        tag.putBoolean("Left", left);
        tag.putBoolean("Right", right);
        tag.putLong("PlacedTime", placedTime);

        CompoundTag frequency = new CompoundTag();
        // These keys are read back by loadAdditional; renaming one drops the saved frequency.
        frequency.put("SpeedFirst", throttleLinks.getFirstFreqA().saveOptional(registries));
        frequency.put("SpeedSecond", throttleLinks.getFirstFreqB().saveOptional(registries));
        frequency.put("DirFirst", throttleLinks.getSecondFreqA().saveOptional(registries));
        frequency.put("DirSecond", throttleLinks.getSecondFreqB().saveOptional(registries));
        frequency.put("LeftFirst", steerLinks.getFirstFreqA().saveOptional(registries));
        frequency.put("LeftSecond", steerLinks.getFirstFreqB().saveOptional(registries));
        frequency.put("RightFirst", steerLinks.getSecondFreqA().saveOptional(registries));
        frequency.put("RightSecond", steerLinks.getSecondFreqB().saveOptional(registries));
        tag.put("Frequency", frequency);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        // Missing keys read as 0 or false, so a tag without them loads with no throttle and no
        // steering.
        speedPower = tag.getInt("SpeedPower");
        reversed = tag.getBoolean("Reversed");
        left = tag.getBoolean("Left");
        right = tag.getBoolean("Right");
        placedTime = tag.getLong("PlacedTime");

        // Without a Frequency tag the current frequencies are left as they are.
        if (!tag.contains("Frequency"))
            return;
        CompoundTag frequency = tag.getCompound("Frequency");
        throttleLinks.setFirstFrequency(ItemStack.parseOptional(registries, frequency.getCompound("SpeedFirst")),
            ItemStack.parseOptional(registries, frequency.getCompound("SpeedSecond")));
        throttleLinks.setSecondFrequency(ItemStack.parseOptional(registries, frequency.getCompound("DirFirst")),
            ItemStack.parseOptional(registries, frequency.getCompound("DirSecond")));
        steerLinks.setFirstFrequency(ItemStack.parseOptional(registries, frequency.getCompound("LeftFirst")),
            ItemStack.parseOptional(registries, frequency.getCompound("LeftSecond")));
        steerLinks.setSecondFrequency(ItemStack.parseOptional(registries, frequency.getCompound("RightFirst")),
            ItemStack.parseOptional(registries, frequency.getCompound("RightSecond")));
    }
}
