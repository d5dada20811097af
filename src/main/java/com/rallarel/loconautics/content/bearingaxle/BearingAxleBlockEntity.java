/*
 * Keeps a bearing axle's inputs and its load as a drive source. Gear strength from above and side
 * redstone come in through setters, steering also comes from a RedstoneLinkPair, and
 * BearingAxleValidity.classify sets which bogey it drives. The drive reads RPM, gear and steer
 * from it and pushes the train share back through setConsistLoad. That computes a geared stress
 * impact and bills it to the kinetic network. The steer links are registered in onLoad and
 * unregistered on chunk unload or removal.
 */
package com.rallarel.loconautics.content.bearingaxle;

import com.rallarel.loconautics.common.LinkFrequencies;
import com.rallarel.loconautics.common.LinkHolder;
import com.rallarel.loconautics.common.RedstoneLinkPair;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.drive.AxleGearing;
import com.rallarel.loconautics.trainphysics.drive.AxleImpact;
import com.rallarel.loconautics.trainphysics.drive.TrainDriveSource;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The bearing axle: a kinetic block that turns the bogey beside it with the rotation it is fed.
 * Its rotation toward the front is the drive's RPM; the block above selects the gear; redstone
 * on its sides or its left/right link frequencies steer.
 */
public class BearingAxleBlockEntity extends KineticBlockEntity implements MenuProvider, LinkHolder, TrainDriveSource {

    /** Impact changes smaller than this are not pushed to the network. */
    private static final double IMPACT_EPSILON = 1e-3;

    /**
     * The first pair is left and the second right; their callbacks set leftLink and rightLink.
     */
    private final RedstoneLinkPair steerLinks;

    /**
     * Zero until onLoad stamps the game time, unless setPlacedTime or a saved tag sets it first.
     */
    private long placedTime;
    /**
     * Kept within 0 to AxleGearing.MAX_GEAR by setGearSignal; it is returned by gear.
     */
    private int gearSignal;
    private boolean leftRedstone;
    private boolean rightRedstone;
    /**
     * Set only by the link callbacks and not saved by write, so after a load they return only once
     * a link signal arrives.
     */
    private boolean leftLink;
    private boolean rightLink;

    /**
     * Starts at NO_BOGEY, so driverBogeyPos returns null until classify marks the axle VALID.
     */
    private BearingAxleValidity.Status validity = BearingAxleValidity.Status.NO_BOGEY;
    @Nullable
    private BlockPos driverBogey;

    /**
     * These are filled by setConsistLoad and setSlopeAngle and feed directImpact.
     */
    private double massShare;
    private boolean opposed;
    private double slopeAngleDeg;
    private AxleGearing.Gearing gearing = AxleGearing.Gearing.DIRECT;
    /** Stress impact per RPM currently billed to the network. */
    private float impact;

    public BearingAxleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // First pair steers left, second right; each is on while its signal is above 0.
        steerLinks = new RedstoneLinkPair(this, s -> setLeftLink(s > 0), s -> setRightLink(s > 0));
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Placement time and link registration are server-only.
        if (level == null || level.isClientSide)
            return;
        // A zero time means it was never stamped, so a saved or preset value survives the reload.
        if (placedTime == 0)
            placedTime = level.getGameTime();
        steerLinks.register(level);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Links are released when the chunk unloads; onLoad registers them again.
        releaseLinks();
    }

    @Override
    public void setRemoved() {
        releaseLinks();
        super.setRemoved();
    }

    @Override
    public void releaseLinks() {
        if (level != null)
            steerLinks.unregister(level);
    }

    // ---------------------------------------------------------------- inputs

    public void setPlacedTime(long time) {
        placedTime = time;
        setChanged();
    }

    @Override
    public long getPlacedTime() {
        return placedTime;
    }

    /** The redstone strength from above, 0 to 15; it picks the gear. */
    public void setGearSignal(int signal) {
        // Values outside 0 to MAX_GEAR are clamped, and an unchanged value sends no update.
        signal = Math.max(0, Math.min(AxleGearing.MAX_GEAR, signal));
        if (gearSignal == signal)
            return;
        gearSignal = signal;
        notifyUpdate();
    }

    public void setLeftRedstone(boolean on) {
        if (leftRedstone == on)
            return;
        leftRedstone = on;
        // The side flags only mark the entity for saving; unlike the gear, they send no client
        // update.
        setChanged();
    }

    public void setRightRedstone(boolean on) {
        if (rightRedstone == on)
            return;
        rightRedstone = on;
        setChanged();
    }

    private void setLeftLink(boolean on) {
        // Set on every link callback with no change check.
        leftLink = on;
    }

    private void setRightLink(boolean on) {
        rightLink = on;
    }

    public boolean isLeftRedstone() { return leftRedstone; }
    public boolean isRightRedstone() { return rightRedstone; }
    public boolean isLeftLink() { return leftLink; }
    public boolean isRightLink() { return rightLink; }

    /** -1 left, +1 right, 0 straight (also when both sides are on). */
    @Override
    public int getSteerInput() {
        boolean left = leftRedstone || leftLink;
        boolean right = rightRedstone || rightLink;
        // Left redstone together with a right link gives 0; left alone gives -1.
        return left == right ? 0 : left ? -1 : 1;
    }

    public void setLeftFrequency(ItemStack first, ItemStack second) {
        steerLinks.setFirstFrequency(first, second);
        // Rebinds after the pair changes, so the steer links listen on the new frequency.
        LinkFrequencies.rebind(this, steerLinks);
    }

    public void setRightFrequency(ItemStack first, ItemStack second) {
        steerLinks.setSecondFrequency(first, second);
        LinkFrequencies.rebind(this, steerLinks);
    }

    public ItemStack getLeftFreqFirst() { return steerLinks.getFirstFreqA(); }
    public ItemStack getLeftFreqSecond() { return steerLinks.getFirstFreqB(); }
    public ItemStack getRightFreqFirst() { return steerLinks.getSecondFreqA(); }
    public ItemStack getRightFreqSecond() { return steerLinks.getSecondFreqB(); }

    // ---------------------------------------------------------------- validity

    /** Set by {@link BearingAxleValidity#classify}: whether this axle drives, and which bogey. */
    public void setValidity(BearingAxleValidity.Status status, @Nullable BlockPos bogey) {
        validity = status;
        // An immutable copy is stored, so a mutable position passed in cannot shift later.
        driverBogey = bogey == null ? null : bogey.immutable();
    }

    public BearingAxleValidity.Status getValidity() {
        return validity;
    }

    /** Share of the network's capacity in use, 0 to 1; 0 without capacity. */
    public float getNetworkStressRatio() {
        // A stress of 48 on a capacity of 32 reports 1.
        if (capacity <= 0 || stress <= 0)
            return 0;
        return Math.min(1F, stress / capacity);
    }

    // ---------------------------------------------------------------- drive source

    @Nullable
    @Override
    public BlockPos driverBogeyPos() {
        // Only a VALID axle names a bogey; every other status reports none, even if one was
        // recorded.
        return validity == BearingAxleValidity.Status.VALID ? driverBogey : null;
    }

    @Override
    public Direction frontLocal() {
        return BearingAxleValidity.axleFrontLocal(this);
    }

    /** The shaft's rotation, signed so that positive drives toward the front. */
    @Override
    public double rawRpm() {
        // convertToDirection signs the kinetic speed against frontLocal, so positive means toward
        // the front.
        return convertToDirection(getSpeed(), frontLocal());
    }

    /** Nothing turns without a source feeding the axle. */
    @Override
    public double effectiveRpm() {
        // Without a source the axle reports 0, even if rawRpm is not zero.
        return isPlumbed() ? rawRpm() : 0;
    }

    /** Plumbed while a rotation source feeds the axle. */
    @Override
    public boolean isPlumbed() {
        return hasSource();
    }

    @Override
    public double trainMass() {
        return massShare;
    }

    @Override
    public int gear() {
        return gearSignal;
    }

    @Override
    public double gearRatio() {
        return gearing.ratio();
    }

    @Override
    public double maxGearRatio() {
        return gearing.maxRatio();
    }

    @Override
    public AxleGearing.Load gearingLoad(double massShare, boolean opposed, boolean gearsEnabled) {
        // impact times the absolute speed is the stress now billed. With gears disabled, the gear
        // passed on is 0.
        return new AxleGearing.Load(network, capacity, stress, impact * Math.abs(getSpeed()),
                directImpact(massShare, opposed), gearsEnabled ? gearSignal : 0);
    }

    @Override
    public double directImpact(double massShare, boolean opposed) {
        return AxleImpact.of(massShare, slopeAngleDeg, opposed);
    }

    /** Takes the axle's share of the train and bills it, geared, to the kinetic network. */
    @Override
    public void setConsistLoad(double massShare, boolean opposed, int group, double ownStrength,
                               double netStrength, double slipFactor, int groupSize, AxleGearing.Gearing gearing) {
        this.massShare = massShare;
        this.opposed = opposed;
        // A null gearing falls back to DIRECT.
        this.gearing = gearing == null ? AxleGearing.Gearing.DIRECT : gearing;
        // The billed impact is the direct impact scaled by the gear ratio. A direct impact of 2.0
        // at ratio 3 bills 6.0.
        updateImpact((float) (directImpact(massShare, opposed) * this.gearing.ratio()));
    }

    @Override
    public void setSlopeAngle(double degrees) {
        // Negative angles count as level ground.
        slopeAngleDeg = Math.max(0, degrees);
    }

    @Override
    public void resetGearing() {
        // The billed impact keeps its old value until the next setConsistLoad recomputes it.
        gearing = AxleGearing.Gearing.DIRECT;
    }

    private void updateImpact(float next) {
        // Changes under IMPACT_EPSILON are dropped: 2.0000 to 2.0005 leaves the network untouched.
        if (Math.abs(next - impact) < IMPACT_EPSILON)
            return;
        impact = next;
        // Without a network the new impact is only stored, and calculateStressApplied reports it
        // later.
        if (hasNetwork())
            getOrCreateNetwork().updateStressFor(this, impact);
    }

    @Override
    public float calculateStressApplied() {
        // This records lastStressApplied so it matches what is returned.
        lastStressApplied = impact;
        return impact;
    }

    // ---------------------------------------------------------------- menu

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new BearingAxleMenu(LoconauticsRegistries.BEARING_AXLE_MENU.get(), id, inventory, this);
    }

    /** Left label, right label, position, then the tag: the order BearingAxleMenu reads. */
    public void sendToMenu(RegistryFriendlyByteBuf buffer) {
        // Both labels go first, then the position and tag, the order BearingAxleMenu reads.
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buffer, Component.translatable(BearingAxleMenu.LEFT_KEY));
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buffer, Component.translatable(BearingAxleMenu.RIGHT_KEY));
        buffer.writeBlockPos(worldPosition);
        buffer.writeNbt(saveWithoutMetadata(buffer.registryAccess()));
    }

    /** Loads the tag the server sent with the menu into this client copy. */
    public void readClient(CompoundTag tag, RegistryAccess registries) {
        // A null tag is ignored; otherwise it is read as a client packet.
        if (tag != null)
            read(tag, registries, true);
    }

    // ---------------------------------------------------------------- persistence

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putLong("PlacedTime", placedTime);
        tag.putInt("GearSignal", gearSignal);
        tag.putBoolean("LeftRedstone", leftRedstone);
        tag.putBoolean("RightRedstone", rightRedstone);
        // Impact is saved so the axle bills the same stress after a reload, before setConsistLoad
        // runs again.
        tag.putFloat("Impact", impact);
        tag.put(LinkFrequencies.TAG, LinkFrequencies.save(steerLinks, "Left", "Right", registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        placedTime = tag.getLong("PlacedTime");
        gearSignal = tag.getInt("GearSignal");
        leftRedstone = tag.getBoolean("LeftRedstone");
        rightRedstone = tag.getBoolean("RightRedstone");
        impact = tag.getFloat("Impact");
        // Frequencies load only when the compound is present; otherwise the current pairs stay.
        if (tag.contains(LinkFrequencies.TAG))
            LinkFrequencies.load(tag.getCompound(LinkFrequencies.TAG), steerLinks, "Left", "Right", registries);
    }
}
