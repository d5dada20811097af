/*
 * Drives a turntable plate on the server while its bearing is absent, feeding a snapshot of the
 * bearing's settings to a TurntableMotion that it owns. Each tick it first updates the signal hold
 * and stops if the plate is staff-locked; otherwise it advances the motion and writes the
 * resulting target angle to the plate's frame. It answers the motion's Host callbacks from the
 * snapshot and from the plate frame, which it looks up by UUID, and it marks the ghost store dirty
 * whenever motion or bodies change. orphaned counts ticks spent without a frame or bearing so that
 * the owner can drop the ghost. write and read round-trip all of this state through NBT.
 */
package com.rallarel.loconautics.common.turntable;

import com.rallarel.loconautics.common.sable.TrackHostFrames;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.debug.TurntableTrace;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A turntable whose bearing is not loaded: the same shared motion core, driven
 * from a snapshot the bearing took while it was loaded.
 */
public final class GhostTurntable implements TurntableMotion.Host {
    /* how long a ghost outlives its plate reference before it is an orphan */
    private static final int ORPHAN_TICKS = 100;

    /**
     * Plate UUID, used as the key for TrackHostFrames, TurntableRegistry and the ghost map, and
     * reported to the motion as the plate sub-level id.
     */
    private final UUID plate;
    private final ResourceKey<Level> dimension;
    private final BlockPos bearingPos;

    /**
     * Shared motion core whose state is persisted under the "Motion" sub-tag by write and restored
     * by read.
     */
    private final TurntableMotion motion = new TurntableMotion();
    private final TurntableSignalHold signals = new TurntableSignalHold();

    /* snapshot from the source bearing */
    private boolean powered;
    private float angularPerTick;
    private boolean facingNegative;
    private float speedOverride;
    private boolean neighborSignal;

    /**
     * Number of consecutive orphaned checks that failed. It is not written to NBT, so a restored
     * ghost starts counting from zero.
     */
    private int orphanTicks;

    public GhostTurntable(UUID plate, ResourceKey<Level> dimension, BlockPos bearingPos) {
        this.plate = plate;
        this.dimension = dimension;
        this.bearingPos = bearingPos;
    }

    /**
     * Overwrites all five snapshot values together, without checking them. read also goes through
     * this method.
     */
    public void snapshot(boolean powered, float angularPerTick, boolean facingNegative,
            float speedOverride, boolean neighborSignal) {
        this.powered = powered;
        this.angularPerTick = angularPerTick;
        this.facingNegative = facingNegative;
        this.speedOverride = speedOverride;
        this.neighborSignal = neighborSignal;
    }

    public TurntableMotion motion() { return motion; }

    public TurntableSignalHold signals() { return signals; }

    public ResourceKey<Level> dimension() { return dimension; }

    public BlockPos bearingPos() { return bearingPos; }

    /**
     * Looked up fresh on every call, so it becomes null as soon as TrackHostFrames no longer knows
     * the plate; ghostify refuses a ghost whose frame is null.
     */
    @Nullable
    public TrackHostFrames.Frame frame() { return TrackHostFrames.frameOf(plate); }

    /** One tick of the motion, driven from the snapshot. */
    public void tick(MinecraftServer server) {
        // With no level for the dimension, nothing ticks and no angle is written.
        ServerLevel level = server.getLevel(dimension);
        if (level == null) return;

        // The signal hold is updated before the staff-lock check, so it keeps tracking whether the
        // motion is busy even while the plate is locked.
        signals.tick(level, this.motion.busy(this.plate));
        // A locked plate skips the motion step, the angle write and the trace for this tick.
        if (ExternalForceDerail.staffLockedById(level, List.of(this.plate))) return;

        // beginTick must come before step so that the step works on this tick's fresh state.
        this.motion.beginTick();
        this.motion.step(this, this.motion.scheduleDriven());
        // The angle is pushed after step, so the frame receives this tick's target rather than the
        // previous one.
        TrackHostFrames.setAngle(this.plate, this.motion.targetAngleDegrees());

        trace(level);
    }

    private void trace(ServerLevel level) {
        // Throttled per plate through a key derived from the plate, with an interval of 20 game
        // ticks.
        if (!TurntableTrace.due("ghost" + this.plate, level.getGameTime(), 20)) return;
        var frame = frame();
        TurntableTrace.log("ghost plate " + LogFormat.shortId(this.plate)
                + " target=" + String.format("%.2f", this.motion.targetAngleDegrees())
                + " perTick=" + this.angularPerTick + " powered=" + this.powered
                + " sched=" + this.motion.scheduleDriven()
                + " alignTarget=" + (this.motion.alignTarget() != null)
                + " aligned=" + this.motion.aligned() + " settled=" + this.motion.settled()
                + " reserved=" + TurntableRegistry.reserved(this.plate)
                + " occupied=" + TurntableRegistry.occupied(this.plate)
                + " registered=" + (TurntableRegistry.byPlate(this.plate) == this)
                + " frameLoaded=" + (frame != null && frame.loaded())
                + " bearingLoaded=" + level.isLoaded(this.bearingPos)
                + " orphanTicks=" + this.orphanTicks);
    }

    /** Whether this ghost has been without its plate frame or its bearing for longer than ORPHAN_TICKS. */
    boolean orphaned(MinecraftServer server) {
        // A missing level returns false without advancing orphanTicks.
        ServerLevel level = server.getLevel(this.dimension);
        if (level == null) return false;
        /* judge the bearing only from a loaded chunk; an unloaded one is just far away */
        boolean bearingGone = level.isLoaded(this.bearingPos)
                && !(level.getBlockEntity(this.bearingPos) instanceof TurntableGhosts.Source);
        // An unloaded bearing chunk does not count as gone. For example, if the frame stays
        // missing for 101 consecutive checks, orphanTicks reaches 101 > 100 and the method returns
        // true; any check that finds the frame and the bearing resets the count to 0.
        this.orphanTicks = frame() != null && !bearingGone ? 0 : this.orphanTicks + 1;
        return this.orphanTicks > ORPHAN_TICKS;
    }

    /* ------------------------------------------------------------------
     * TurntableMotion.Host, reading the snapshot
     * ---------------------------------------------------------------- */

    @Override
    public UUID plateSubLevelId() { return plate; }

    @Nullable
    @Override
    public Vec3 turntableAxisWorld() {
        TrackHostFrames.Frame frame = frame();
        // Null once the plate frame is forgotten; the normal below behaves the same way.
        return frame == null ? null : frame.axis();
    }

    @Nullable
    @Override
    public Vec3 turntableAxisNormal() {
        TrackHostFrames.Frame frame = frame();
        return frame == null ? null : frame.normal();
    }

    @Override
    public boolean turntablePowered() { return powered; }

    @Override
    public boolean turntableScheduleDriven() { return motion.scheduleDriven(); }

    @Override
    public void turntableAlignTo(TrackNodeLocation movingHead, TrackNodeLocation target) {
        motion.alignTo(movingHead, target);
    }

    @Override
    public void turntableClearAlignment() { motion.clearAlignment(); }

    @Nullable
    @Override
    public TrackNodeLocation turntableAlignTarget() { return motion.alignTarget(); }

    @Override
    public boolean turntableAligned() { return motion.aligned(); }

    @Override
    public boolean turntableSettled() { return motion.settled(); }

    @Override
    public float angularPerTick() { return angularPerTick; }

    @Override
    public boolean facingNegative() { return facingNegative; }

    @Override
    public float speedOverride() { return speedOverride; }

    @Override
    public boolean neighborSignal() { return neighborSignal; }

    /**
     * Both callbacks only flag the store dirty, so the next world save writes the changed motion.
     */
    @Override
    public void motionChanged() { TurntableGhosts.markDirty(); }

    @Override
    public void bodiesMoved() { TurntableGhosts.markDirty(); }

    /* ------------------------------------------------------------------
     * persistence
     * ---------------------------------------------------------------- */

    CompoundTag write() {
        // orphanTicks is omitted. The signal hold writes into this same top-level tag, so its keys
        // share a namespace with the ones below.
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Plate", plate);
        tag.putString("Dimension", dimension.location().toString());
        tag.put("BearingPos", NbtUtils.writeBlockPos(bearingPos));
        tag.putBoolean("Powered", powered);
        tag.putFloat("AngularPerTick", angularPerTick);
        tag.putBoolean("FacingNegative", facingNegative);
        tag.putFloat("SpeedOverride", speedOverride);
        tag.putBoolean("NeighborSignal", neighborSignal);
        CompoundTag motionTag = new CompoundTag();
        motion.write(motionTag);
        tag.put("Motion", motionTag);
        signals.write(tag);
        return tag;
    }

    @Nullable
    static GhostTurntable read(CompoundTag tag) {
        // A missing or unparsable plate, dimension or position yields null. Absent snapshot fields
        // read back as false or 0, following CompoundTag defaults.
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        BlockPos pos = NbtUtils.readBlockPos(tag, "BearingPos").orElse(null);
        if (!tag.hasUUID("Plate") || dimension == null || pos == null) return null;

        GhostTurntable ghost = new GhostTurntable(tag.getUUID("Plate"),
                ResourceKey.create(Registries.DIMENSION, dimension), pos);
        // The snapshot is restored before the motion state is read.
        ghost.snapshot(tag.getBoolean("Powered"), tag.getFloat("AngularPerTick"),
                tag.getBoolean("FacingNegative"), tag.getFloat("SpeedOverride"),
                tag.getBoolean("NeighborSignal"));
        ghost.motion.read(tag.getCompound("Motion"));
        ghost.signals.read(tag);
        return ghost;
    }
}
