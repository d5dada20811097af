/*
 * Runs the server side of a bearing that turns the block in front of it into a separate physics
 * sub-level, called the plate, and spins it with a motorised rotary constraint. Each server tick
 * it applies any pending assemble or disassemble toggle and restores a lost constraint. It also
 * adopts a saved ghost for the plate and updates the bound rail signals. It then steps the shared
 * motion object in either schedule mode or manual mode. Speed comes from an embedded extra
 * cogwheel: its speed is clamped and can be replaced by a stored override, and that plate speed
 * sets both the angle per tick and the stress billed to the cog's network. The plate UUID and
 * plate position tie the bearing to the sub-level, the turntable registries and the host frames;
 * they are cleared on disassembly, or left for a ghost when the chunk unloads.
 */
package com.rallarel.loconautics.content.turntablebearing;

import com.rallarel.loconautics.common.sable.TrackHostFrames;
import com.rallarel.loconautics.common.turntable.GhostTurntable;
import com.rallarel.loconautics.common.turntable.TurntableGhosts;
import com.rallarel.loconautics.common.turntable.TurntableMotion;
import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.common.turntable.TurntableSignalHold;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstruction;
import com.rallarel.loconautics.common.turntable.sequence.TurntableTriggerMode;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.foundation.debug.TurntableTrace;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.IDisplayAssemblyExceptions;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.util.SimAssemblyHelper;
import dev.simulated_team.simulated.util.SimLevelUtil;
import dev.simulated_team.simulated.util.extra_kinetics.ExtraBlockPos;
import dev.simulated_team.simulated.util.extra_kinetics.ExtraKinetics;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Server-side state machine for the Turntable block.
 *
 * <p>The block entity stores the turntable's assembly state, plate reference,
 * signal bindings, and constraint handle, then delegates rotation and
 * instruction sequencing to {@link TurntableMotion}.</p>
 */
public class TurntableBearingBlockEntity extends KineticBlockEntity implements ExtraKinetics, IDisplayAssemblyExceptions,
        BlockEntitySubLevelActor, TurntableMotion.Host, TurntableGhosts.Source {
    /**
     * Servo gains are multiplied by the axial inertia in updateServoCoefficients, so these are
     * per-unit-inertia values; an inertia of 50 gives kP 80000 and kD 2000.
     */
    private static final double SERVO_STIFFNESS = 1600.0;
    private static final double SERVO_DAMPING = 40.0;
    /**
     * Floor for the inertia used in the servo gains, so even a very light body gets kP of at least
     * 16000 and kD of at least 400.
     */
    private static final double MIN_INERTIA = 10.0;
    /**
     * Cog speed is clamped to plus or minus this value before it is used or reported, so a 128 RPM
     * network still turns the plate at 96 RPM unless an override is set.
     */
    private static final float MAX_COG_RPM = 96.0f;
    /** Hard ceiling on the plate speed override, in RPM. */
    private static final float MAX_PLATE_RPM = 256.0f;
    /** Small offset of the plate-side constraint anchor along the plate facing. */
    private static final float PLATE_ANCHOR_SEPARATION_BIAS = 0.001f;

    /**
     * Second kinetic block entity that shares this bearing's position; it receives the network's
     * rotation and is ticked from this entity's tick.
     */
    private final TurntableCogwheelBlockEntity cogwheel;
    /**
     * Set by the cogwheel when it starts spinning while the bearing is unassembled; the next
     * server tick clears it and toggles assembly, so a set flag on an assembled bearing
     * disassembles it.
     */
    public boolean assembleNextTick;
    /**
     * Last assembly failure, reset to null on a successful attempt; it is written to NBT so
     * clients can display it.
     */
    protected AssemblyException lastException;
    /**
     * Holds the target angle, manual turns, instruction list, trigger mode and alignment; this
     * class forwards commands to it and serves as its host.
     */
    private final TurntableMotion motion = new TurntableMotion();

    // Assembly lifecycle and constraint bookkeeping.

    @Nullable
    private UUID subLevelID;
    /**
     * Position of the plate block inside the plate's plot, derived from the assembly offset, not
     * the world block in front of the bearing; several methods return early while it is null.
     */
    @Nullable
    private BlockPos platePos;
    /**
     * Constraint joining the bearing's containing sub-level to the plate sub-level; cleared when
     * it reports invalid and rebuilt by checkPersistence.
     */
    @Nullable
    private RotaryConstraintHandle handle;
    /**
     * Set by beforeAssembly so remove() leaves the plate in place while this block is itself being
     * moved into an assembly.
     */
    private boolean assembling;
    /**
     * Set in remove(); lets invalidate tell a real removal apart from a chunk unload, where a
     * ghost is kept instead.
     */
    private boolean removedForGood;
    /** Plate speed override in RPM; {@code 0} disables it and lets the cog
     *  network drive the plate normally. */
    private float speedOverride;
    /** Rail signals bound to this turntable; only saved server-side. */
    private final TurntableSignalHold signals = new TurntableSignalHold();
    /**
     * Shows and edits the trigger mode; its callback pushes the chosen mode into the motion
     * object. It is null until addBehaviours runs.
     */
    private ScrollOptionBehaviour<TurntableTriggerMode> triggerOption;

    /**
     * The cogwheel gets the same type, position and state plus a back reference, so its speed
     * changes and stress calculations route back to this bearing.
     */
    public TurntableBearingBlockEntity(final BlockEntityType<?> typeIn, final BlockPos pos, final BlockState state) {
        super(typeIn, pos, state);
        this.cogwheel = new TurntableCogwheelBlockEntity(typeIn, pos, state, this);
    }

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // The value box sits on a side face, away from the facing axis; see TriggerValueBox.
        this.triggerOption = new ScrollOptionBehaviour<>(
                TurntableTriggerMode.class,
                Component.translatable("loconautics.gui.turntable_bearing.trigger"),
                this,
                new TriggerValueBox()
        );
        // Scroll values are enum ordinals, so the index maps straight into
        // TurntableTriggerMode.values().
        this.triggerOption.withCallback(value -> this.motion.setTrigger(TurntableTriggerMode.values()[value]));
        behaviours.add(this.triggerOption);
    }

    @Override
    public void tick() {
        super.tick();
        // The cogwheel is ticked before the client-side return, so its kinetic state is kept
        // current on both sides.
        this.cogwheel.tick();
        if (this.level.isClientSide) {
            return;
        }
        // The toggle runs before persistence checks and motion stepping, so the rest of this tick
        // already works on the new assembly state.
        if (this.assembleNextTick) {
            this.assembleNextTick = false;
            if (this.isAssembled()) {
                this.disassemble();
            } else {
                this.assemble();
            }
        }
        // Runs whenever a plate UUID is stored, even if the block state is not flagged as
        // assembled.
        if (this.subLevelID != null) {
            this.checkPersistence(this.subLevelID);
            // Adopt a pending ghost left for the current plate; ghosts are keyed by
            // the plate UUID.
            this.adoptGhost();
        }
        // Signals are updated every tick before the assembled check, so an unassembled bearing
        // still reports its plate as busy.
        this.tickSignals();
        // beginTick is called every server tick, while step is only reached when the bearing is
        // assembled and physics is running and not paused.
        this.motion.beginTick();
        if (!this.isAssembled()) {
            return;
        }
        // From here the plate is treated as present. The bearing is listed as a live ghost source,
        // the plate UUID is marked and the host frame is recorded before the physics check, so
        // these happen even while physics is paused.
        TurntableGhosts.trackLive(this);
        TurntableRegistry.markPlate(this.subLevelID);
        this.recordFrame();
        this.traceDetached();
        final SubLevelPhysicsSystem physicsSystem = SubLevelPhysicsSystem.get(this.level);
        // No motion is stepped while the physics system is missing or paused, so the target angle
        // does not run ahead of the bodies.
        if (physicsSystem == null || physicsSystem.getPaused()) {
            return;
        }

        // In schedule mode the bearing registers itself so the registry can find it by plate;
        // outside schedule mode it unregisters on every tick.
        if (this.turntableScheduleDriven()) {
            TurntableRegistry.register(this);
            this.motion.step(this, true);
            return;
        }
        TurntableRegistry.unregister(this.subLevelID);
        // Manual turns still step toward their target outside schedule mode.
        this.motion.step(this, false);
    }

    /**
     * Periodically logs diagnostics for a bearing whose attached plate
     * sub-level can no longer be found.
     */
    private void traceDetached() {
        // Throttled through TurntableTrace.due with a 20 tick interval keyed by plate. It only
        // logs when a plate UUID is stored but no sub-level can be found for it.
        if (this.subLevelID == null || this.getAttachedSubLevel() != null
                || !TurntableTrace.due("bearing" + this.subLevelID, this.level.getGameTime(), 20)) {
            return;
        }
        final TrackHostFrames.Frame frame = TrackHostFrames.frameOf(this.subLevelID);
        final SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(this.level);
        TurntableTrace.log("bearing without plate " + LogFormat.shortId(this.subLevelID)
                + " at " + this.getBlockPos().toShortString()
                + " powered=" + this.turntablePowered()
                + " sched=" + this.turntableScheduleDriven()
                + " perTick=" + this.angularPerTick() + " cog=" + this.cogwheel.getSpeed()
                + " handle=" + (this.handle != null)
                + " target=" + String.format("%.2f", this.motion.targetAngleDegrees())
                + " alignTarget=" + (this.motion.alignTarget() != null)
                + " aligned=" + this.motion.aligned()
                + " reserved=" + TurntableRegistry.reserved(this.subLevelID)
                + " registered=" + (TurntableRegistry.byPlate(this.subLevelID) == this)
                + " frameLoaded=" + (frame != null && frame.loaded())
                + " physicsPaused=" + (physics == null || physics.getPaused()));
    }

    /**
     * Adopts a ghost left for this plate, inheriting its motion state and
     * signal bindings.
     */
    private void adoptGhost() {
        // Without a ghost for this plate the method ends with no changes.
        final GhostTurntable ghost = TurntableGhosts.take(this.subLevelID);
        if (ghost == null) {
            return;
        }
        // The ghost's motion and signal state replace this bearing's own; the result is then
        // marked for saving and sent to clients.
        this.motion.copyFrom(ghost.motion());
        this.signals.copyFrom(ghost.signals());
        this.setChanged();
        this.sendData();
    }

    /**
     * Records this plate's host frame while its sub-level is live; otherwise
     * only updates the stored angle (see {@link TrackHostFrames}).
     */
    private void recordFrame() {
        // A removed sub-level is treated like a missing one, so in that case only the stored angle
        // is kept current.
        if (this.getAttachedSubLevel() instanceof final ServerSubLevel plate && !plate.isRemoved()) {
            TrackHostFrames.record(this.subLevelID, this.level.dimension(), plate,
                    this.motion.targetAngleDegrees(),
                    this.turntableAxisWorld(), this.turntableAxisNormal());
        } else {
            TrackHostFrames.setAngle(this.subLevelID, this.motion.targetAngleDegrees());
        }
    }

    /** Returns a ghost snapshot of this assembled bearing with motion and
     *  signal state copied over; {@code null} when there is nothing to persist
     *  (client side, unassembled, or no frame). */
    @Override
    @Nullable
    public GhostTurntable toGhost() {
        // Any failing condition returns null, so a ghost is only made on the server, for an
        // assembled bearing whose plate already has a recorded host frame.
        if (this.level == null || this.level.isClientSide || !this.isAssembled()
                || this.subLevelID == null
                || TrackHostFrames.frameOf(this.subLevelID) == null) {
            return null;
        }
        final GhostTurntable ghost = new GhostTurntable(this.subLevelID,
                this.level.dimension(), this.getBlockPos());
        ghost.motion().copyFrom(this.motion);
        ghost.signals().copyFrom(this.signals);
        // Captures the values the host methods report right now, plus the block's POWERED
        // property.
        ghost.snapshot(this.turntablePowered(), this.angularPerTick(),
                this.facingNegative(), this.speedOverride,
                this.getBlockState().getValue(BlockStateProperties.POWERED));
        return ghost;
    }

    /** Binds a rail signal to this turntable; true if newly added. */
    public boolean bindSignal(final BlockPos signal) {
        // Per its own javadoc, bind returns false when the signal was not newly added; in that
        // case nothing is marked for saving.
        if (!this.signals.bind(signal)) {
            return false;
        }
        this.setChanged();
        return true;
    }

    /** Updates the bound rail signals with whether the plate is busy. */
    private void tickSignals() {
        // setChanged is only called when the hold reports a change, so the block is not marked
        // dirty every tick.
        if (this.signals.tick(this.level, this.plateBusy())) {
            this.setChanged();
        }
    }

    private boolean plateBusy() {
        // An unassembled bearing always counts as busy; otherwise the motion object decides, given
        // the plate UUID.
        return !this.isAssembled() || this.motion.busy(this.subLevelID);
    }

    /**
     * Only called from invalidate on a real removal; a chunk unload keeps the bindings for the
     * ghost.
     */
    private void releaseSignals() {
        this.signals.release(this.level);
    }

    /**
     * These accessors forward to the motion object; stopTurning and runInstruction pass this host
     * so the motion can call back into it.
     */
    public void turnBy(final double degrees) {
        this.motion.turnBy(degrees);
    }

    public void turnTo(final double absoluteDegrees) {
        this.motion.turnTo(absoluteDegrees);
    }

    public void stopTurning() {
        this.motion.stopTurning(this);
    }

    public boolean isTurning() {
        return this.motion.isTurning();
    }

    public double remainingManualDegrees() {
        return this.motion.manualRemainingDegrees();
    }

    public int getCurrentInstruction() {
        return this.motion.currentInstruction();
    }

    public void runInstruction(final int index) {
        this.motion.runInstruction(this, index);
    }

    public float getPlateSpeed() {
        return this.plateSpeed();
    }

    public float getCogSpeed() {
        // Reports the clamped cog speed, not the raw network speed.
        return this.limitCogSpeed(this.cogwheel.getSpeed());
    }

    public double degreesPerTick() {
        // Direction is dropped, so 96 RPM and -96 RPM give the same result.
        return Math.abs(this.angularPerTick());
    }

    @Override
    public float angularPerTick() {
        // Create's RPM to degrees-per-tick conversion applied to the plate speed; 96 RPM becomes
        // 28.8 degrees per tick.
        return convertToAngular(this.plateSpeed());
    }

    @Override
    public boolean facingNegative() {
        // True for down, north and west facings, whose axis direction is negative.
        return this.getBlockState().getValue(DirectionalKineticBlock.FACING)
                .getAxisDirection() == Direction.AxisDirection.NEGATIVE;
    }

    @Override
    public float speedOverride() {
        return this.speedOverride;
    }

    @Override
    public boolean neighborSignal() {
        // Redstone is read at the bearing's own position, not the plate's.
        return this.level.hasNeighborSignal(this.worldPosition);
    }

    @Override
    public void motionChanged() {
        // Called by the motion layer after its state changes; marks the block for saving and syncs
        // clients.
        this.setChanged();
        this.sendData();
    }

    @Override
    public void bodiesMoved() {
        this.wakeBodies();
    }

    // Turntable host surface used by the motion layer and the registry.

    @Override
    public boolean turntableSettled() {
        return this.motion.settled();
    }

    @Override
    @Nullable
    public java.util.UUID plateSubLevelId() {
        return this.subLevelID;
    }

    /** Pivot axis point: one block in front of the bearing, in world space. */
    @Override
    public net.minecraft.world.phys.Vec3 turntableAxisWorld() {
        // The pivot is the centre of the block the bearing faces, the same block the plate is
        // assembled from; on a moving parent, toWorld converts it to world coordinates.
        final Direction facing = this.getBlockState().getValue(DirectionalKineticBlock.FACING);
        return this.toWorld(this.getBlockPos().relative(facing).getCenter(), true);
    }

    /** Pivot axis direction in world space. */
    @Override
    public net.minecraft.world.phys.Vec3 turntableAxisNormal() {
        final Vec3i normal = this.getBlockState().getValue(DirectionalKineticBlock.FACING).getNormal();
        // The normal goes through the direction transform and is then normalised, so the parent's
        // translation does not affect it.
        return this.toWorld(new net.minecraft.world.phys.Vec3(normal.getX(), normal.getY(), normal.getZ()), false).normalize();
    }

    /**
     * Outside any sub-level the input is returned unchanged; inside one, positions use the logical
     * pose's full position transform and directions use its normal transform.
     */
    private net.minecraft.world.phys.Vec3 toWorld(final net.minecraft.world.phys.Vec3 local, final boolean asPosition) {
        final dev.ryanhcode.sable.sublevel.SubLevel containing = this.getContainingSubLevel();
        if (containing == null) {
            return local;
        }
        final org.joml.Vector3d in = new org.joml.Vector3d(local.x, local.y, local.z);
        final org.joml.Vector3d out = asPosition
                ? containing.logicalPose().transformPosition(in, new org.joml.Vector3d())
                : containing.logicalPose().transformNormal(in, new org.joml.Vector3d());
        return new net.minecraft.world.phys.Vec3(out.x, out.y, out.z);
    }

    @Override
    public boolean turntablePowered() {
        // Powered means the raw cog speed is non-zero; the override plays no part.
        return this.isAssembled() && this.cogwheel.getSpeed() != 0.0f;
    }

    @Override
    public boolean turntableScheduleDriven() {
        // Only an assembled bearing with a plate can follow its schedule.
        return this.isAssembled() && this.subLevelID != null && this.motion.scheduleDriven();
    }

    @Override
    public void turntableAlignTo(final TrackNodeLocation movingHead, final TrackNodeLocation target) {
        this.motion.alignTo(movingHead, target);
    }

    @Override
    public void turntableClearAlignment() {
        this.motion.clearAlignment();
    }

    @Override
    @Nullable
    public TrackNodeLocation turntableAlignTarget() {
        return this.motion.alignTarget();
    }

    @Override
    public boolean turntableAligned() {
        return this.motion.aligned();
    }

    private void wakeBodies() {
        final SubLevel attached = this.getAttachedSubLevel();
        // There is nothing to wake without both a found plate and a live constraint handle.
        if (attached == null || this.handle == null) {
            return;
        }

        final dev.ryanhcode.sable.api.physics.PhysicsPipeline pipeline =
                ((ServerSubLevelContainer) SubLevelContainer.getContainer(this.level)).physicsSystem().getPipeline();
        // The bearing's containing body and the plate are each woken, but only when they are
        // server sub-levels.
        if (this.getContainingSubLevel() instanceof final ServerSubLevel containing) {
            pipeline.wakeUp(containing);
        }
        if (attached instanceof final ServerSubLevel attachedServer) {
            pipeline.wakeUp(attachedServer);
        }
    }

    /** Forwards a redstone edge to the motion and mirrors it in the block's powered state. */
    public void onRedstoneUpdate(final boolean isPowered) {
        // The motion hears about every edge, along with the current schedule mode. POWERED is only
        // rewritten when it differs, using flag 2, which updates clients without a neighbour
        // update.
        this.motion.redstoneEdge(this, isPowered, this.turntableScheduleDriven());
        if (this.getBlockState().getValue(BlockStateProperties.POWERED) != isPowered) {
            this.level.setBlock(this.worldPosition,
                    this.getBlockState().setValue(BlockStateProperties.POWERED, isPowered), 2);
        }
    }

    public void applyConfiguration(final List<TurntableInstruction> newInstructions) {
        // The current trigger is passed along, so the new instruction list is configured with the
        // mode the value box shows.
        this.motion.configure(this, newInstructions, this.getTrigger());
    }

    public void setTrigger(final TurntableTriggerMode mode) {
        // Route through the scroll behaviour so the displayed state matches.
        // Its callback updates the runtime.
        this.triggerOption.setValue(mode.ordinal());
    }

    private float limitCogSpeed(final float speed) {
        return Mth.clamp(speed, -MAX_COG_RPM, MAX_COG_RPM);
    }

    public float plateSpeed() {
        // With cog 128 and override 40, the clamp gives 96, which is non-zero, so 40 is returned.
        // With cog 0 the result is 0 whatever the override. With cog -50 and no override the
        // result is -50. The override's own sign is used as is.
        final float cog = this.limitCogSpeed(this.cogwheel.getSpeed());
        // The override only applies while the cog is turning; a stopped cog
        // stops the plate.
        if (cog == 0.0f || this.speedOverride == 0.0f) {
            return cog;
        }
        return this.speedOverride;
    }

    public float getSpeedOverride() {
        return this.speedOverride;
    }

    /**
     * Stores a new (clamped) speed override and re-synchronizes stress accounting
     * and clients. A value of {@code 0} disables the override and lets the network
     * drive the plate again.
     */
    public void setSpeedOverride(final float rpm) {
        // Requests beyond plus or minus 256 RPM are clamped; an unchanged value returns before any
        // stress or sync work.
        final float clamped = Mth.clamp(rpm, -MAX_PLATE_RPM, MAX_PLATE_RPM);
        if (clamped == this.speedOverride) {
            return;
        }
        this.speedOverride = clamped;
        // Stress is pushed again because plateStressImpact depends on plateSpeed, which the
        // override changes.
        this.pushStress();
        this.setChanged();
        this.sendData();
    }

    /**
     * Re-submits the cog's stress to Create's stress network after the plate
     * speed or assembly state changes.
     */
    public void pushStress() {
        // Stress is only updated on the server, and only when the cog belongs to a network.
        if (this.level == null || this.level.isClientSide || !this.cogwheel.hasNetwork()) {
            return;
        }
        this.cogwheel.getOrCreateNetwork().updateStressFor(this.cogwheel, this.cogwheel.calculateStressApplied());
    }

    public float billedStress() {
        // Impact factor times the absolute theoretical network speed; while the network turns,
        // this equals the configured impact times the absolute plate speed.
        return this.plateStressImpact(this.cogwheel.getTheoreticalSpeed()) * Math.abs(this.cogwheel.getTheoreticalSpeed());
    }

    /**
     * Stress impact factor of this plate at a given network speed: Create bills
     * consumers {@code impactFactor * |speed|}, so scaling the configured impact
     * by plate speed over network speed bills by the plate's speed. Returns
     * {@code 0} when unassembled.
     */
    float plateStressImpact(final float networkSpeed) {
        if (!this.isAssembled()) {
            return 0.0f;
        }
        final float impact = LoconauticsConfig.TURNTABLE_SU_IMPACT.get().floatValue();
        final float fed = Math.abs(networkSpeed);
        if (fed == 0.0f) {
            // Stalled network: use the configured impact unscaled.
            return impact;
        }
        // With impact 4, a 64 RPM network and a 16 RPM plate, the factor is 4 * 16 / 64 = 1, so
        // the network bills 1 * 64 = 64, the same as 4 * 16.
        return impact * Math.abs(this.plateSpeed()) / fed;
    }

    /** Re-derives rotary servo coefficients from current inertia and sets the target angle. */
    public void updateServoCoefficients() {
        // A stale handle is dropped first, so the early return below also covers a constraint that
        // is no longer valid.
        this.validateConstraintHandle();

        if (!this.isAssembled() || this.handle == null) {
            return;
        }

        final SubLevel subLevelA = this.getContainingSubLevel();
        final SubLevel subLevelB = this.getAttachedSubLevel();

        final Vec3i facingVec3I = this.getBlockState().getValue(DirectionalKineticBlock.FACING).getNormal();
        final Vector3d facingVec = new Vector3d(facingVec3I.getX(), facingVec3I.getY(), facingVec3I.getZ());
        final Vector3d temp = new Vector3d();

        double inertiaA = Double.MAX_VALUE;
        double inertiaB = Double.MAX_VALUE;

        if (subLevelA instanceof final ServerSubLevel serverA) {
            inertiaA = serverA.getMassTracker().getInertiaTensor().transform(facingVec, temp).dot(facingVec);
        }

        if (subLevelB instanceof final ServerSubLevel serverB) {
            inertiaB = serverB.getMassTracker().getInertiaTensor().transform(facingVec, temp).dot(facingVec);
        }

        // When either sub-level is null, the smaller value is taken, which ignores the placeholder
        // for the missing side. With both present, the larger inertia sets the gains. The result
        // is never below MIN_INERTIA.
        final double finalInertia = Math.max(MIN_INERTIA, (subLevelA == null || subLevelB == null) ? Math.min(inertiaA, inertiaB) : Math.max(inertiaA, inertiaB));

        final SubLevelPhysicsSystem physicsSystem = ((ServerSubLevelContainer) SubLevelContainer.getContainer(this.level)).physicsSystem();

        final double kP = SERVO_STIFFNESS * finalInertia;
        final double kD = SERVO_DAMPING * finalInertia;

        // The goal is interpolated between the previous and current target by the physics partial
        // tick, and angleLerp takes the shortest way around. For example, last 350, target 10 and
        // partial 0.5 give 0 degrees, not 180.
        final float goalRadians = AngleHelper.rad(AngleHelper.angleLerp(physicsSystem.getPartialPhysicsTick(), this.motion.lastTargetAngleDegrees(), this.motion.targetAngleDegrees()));

        // Only the default axis is motorised, and contacts between the two bodies are switched
        // off.
        this.handle.setMotor(RotaryConstraintHandle.DEFAULT_AXIS, goalRadians, kP, kD, false, 0.0);
        this.handle.setContactsEnabled(false);
    }

    private void validateConstraintHandle() {
        // An invalid handle is cleared, so callers treat it as absent and checkPersistence
        // rebuilds it.
        if (this.handle != null && !this.handle.isValid()) {
            this.handle = null;
        }
    }

    /** Assembles the plate and establishes the rotary constraint. */
    public void assemble() {
        final BlockPos pos = this.getBlockPos();
        final Direction facing = this.getBlockState().getValue(DirectionalKineticBlock.FACING);
        // The plate is built from the single block the bearing faces.
        final BlockPos toAssemble = pos.relative(facing);
        final SimAssemblyHelper.AssemblyResult result;

        try {
            // On failure the exception is stored and synced for display, and the bearing stays
            // unassembled.
            result = SimAssemblyHelper.assembleFromSingleBlock(this.level, pos, toAssemble, false, false);
            this.lastException = null;
        } catch (final AssemblyException e) {
            this.lastException = e;
            this.sendData();
            return;
        }

        this.sendData();

        final BlockState plate = LoconauticsRegistries.TURNTABLE_PLATE.get()
                .defaultBlockState()
                .setValue(DirectionalKineticBlock.FACING, facing);

        final ServerSubLevel assembledSubLevel;
        final BlockPos assembleOffset;

        // With a non-null result the assembled sub-level and its offset are used. A null result
        // instead allocates a fresh sub-level centred on the bearing and places a plate block
        // through its plot's embedded accessor.
        if (result != null) {
            assembledSubLevel = (ServerSubLevel) result.subLevel();
            assembleOffset = result.offset();
        } else {
            final ServerSubLevelContainer container = (ServerSubLevelContainer) SubLevelContainer.getContainer(this.level);
            final Pose3d pose = new Pose3d();
            pose.position().set(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            assembledSubLevel = (ServerSubLevel) container.allocateNewSubLevel(pose);

            final ServerLevelPlot plot = assembledSubLevel.getPlot();
            final ChunkPos center = plot.getCenterChunk();
            plot.newEmptyChunk(center);
            plot.getEmbeddedLevelAccessor().setBlock(BlockPos.ZERO, plate, 3);

            final BlockPos plotAnchor = plot.getCenterBlock();
            // The pose position is the bearing's lower corner shifted by the centre of mass
            // relative to the plot anchor; with no centre of mass, the rotation point is set to
            // the anchor's block centre instead.
            final Vector3dc centerOfMass = assembledSubLevel.getMassTracker().getCenterOfMass();
            final Vector3d subLevelCenter = JOMLConversion.atLowerCornerOf(pos);
            if (centerOfMass != null) {
                subLevelCenter.add(
                        centerOfMass.x() - plotAnchor.getX(),
                        centerOfMass.y() - plotAnchor.getY(),
                        centerOfMass.z() - plotAnchor.getZ()
                );
            } else {
                assembledSubLevel.logicalPose().rotationPoint().set(plotAnchor.getX() + 0.5, plotAnchor.getY() + 0.5, plotAnchor.getZ() + 0.5);
            }
            assembledSubLevel.logicalPose().position().set(subLevelCenter.x, subLevelCenter.y, subLevelCenter.z);
            // With this offset, plotPos below works out to pos + (anchor - pos), which is the plot
            // anchor itself.
            assembleOffset = plotAnchor.subtract(pos);

            final SubLevelPhysicsSystem physicsSystem = container.physicsSystem();
            final PhysicsPipeline pipeline = physicsSystem.getPipeline();
            final SubLevel containingSubLevel = this.getContainingSubLevel();

            // On a moving parent, the new body is kicked from it and given the parent's
            // orientation before being teleported to its pose.
            if (containingSubLevel != null) {
                SubLevelAssemblyHelper.kickFromContainingSubLevel(
                        (ServerLevel) this.level,
                        physicsSystem,
                        pipeline,
                        assembledSubLevel,
                        containingSubLevel
                );
                assembledSubLevel.logicalPose().orientation().set(containingSubLevel.logicalPose().orientation());
            }

            pipeline.teleport(
                    assembledSubLevel,
                    assembledSubLevel.logicalPose().position(),
                    assembledSubLevel.logicalPose().orientation()
            );
            assembledSubLevel.updateLastPose();

            AllSoundEvents.CONTRAPTION_ASSEMBLE.playOnServer(this.level, pos);
        }

        // ASSEMBLED is set before the plate is linked, so isAssembled is already true for the rest
        // of this method, including pushStress.
        this.level.setBlockAndUpdate(pos, this.getBlockState().setValue(TurntableBearingBlock.ASSEMBLED, true));
        final BlockPos plotPos = pos.offset(assembleOffset);
        this.setSubLevelID(assembledSubLevel.getUniqueId());

        // Only the assembled-block path places the plate block here; the fresh sub-level path
        // placed it already.
        if (result != null) {
            this.level.setBlockAndUpdate(plotPos, plate);
        }

        // platePos is only set when a plate block entity is found; without it, attachConstraints
        // returns early.
        if (this.level.getBlockEntity(plotPos) instanceof final TurntablePlateBlockEntity plateBE) {
            plateBE.setParent(this);
            this.setPlatePos(plotPos);
        }

        // The plate-side anchor is the centre of the block just past the plate along the bearing's
        // facing.
        this.attachConstraints(assembledSubLevel, JOMLConversion.toJOML(plotPos.relative(facing).getCenter()));
        // Stress is pushed after assembly because plateStressImpact returns 0 while unassembled.
        this.pushStress();
    }

    /** Removes the plate and the servo, disassembles the sub-level, and updates stress. */
    public void disassemble() {
        if (this.isRemoved()) {
            return;
        }
        // The constraint and all registry, host-frame, ghost and alignment state are dropped
        // before the sub-level is touched.
        this.removeHandle();
        // Drop the plate from the turntable registries and host frames.
        TurntableRegistry.unregister(this.subLevelID);
        TurntableRegistry.forgetPlate(this.subLevelID);
        TrackHostFrames.forget(this.subLevelID);
        TurntableGhosts.untrackLive(this);
        this.turntableClearAlignment();

        // Once the plate block is destroyed there are three outcomes. If the plate sub-level is
        // the one containing the bearing, an unmovable-block exception is recorded and only the
        // sound plays. A live separate sub-level is disassembled back into the world at the
        // bearing. A removed one just plays the sound.
        final SubLevel subLevel = SubLevelContainer.getContainer(this.level).getSubLevel(this.subLevelID);
        final BlockPos platePos = this.getPlatePos();
        if (platePos != null) {
            this.destroyPlate();
            if (Objects.equals(subLevel, Sable.HELPER.getContaining(this.level, this.getBlockPos()))) {
                this.lastException = AssemblyException.unmovableBlock(this.getBlockPos(), this.getBlockState());
                AllSoundEvents.CONTRAPTION_DISASSEMBLE.playOnServer(this.level, platePos);
            } else if (subLevel != null && !subLevel.isRemoved()) {
                SimAssemblyHelper.disassembleSubLevel(
                        this.level,
                        subLevel,
                        platePos,
                        this.getBlockPos(),
                        Rotation.NONE,
                        true
                );
            } else if (subLevel != null) {
                AllSoundEvents.CONTRAPTION_DISASSEMBLE.playOnServer(this.level, platePos);
            }
        }

        // ASSEMBLED is cleared before pushStress so the recalculation sees zero impact; the UUID,
        // plate position and motion are then reset and synced.
        this.level.setBlockAndUpdate(this.getBlockPos(), this.getBlockState().setValue(TurntableBearingBlock.ASSEMBLED, false));
        this.pushStress();
        this.setSubLevelID(null);
        this.setPlatePos(null);
        this.motion.reset();
        this.sendData();
    }

    /** Re-attaches the rotary constraint when its handle is gone, unless the loaded plate block is missing. */
    private void checkPersistence(final UUID id) {
        // If the plate area is loaded but no plate block is there, reattachment is skipped. A null
        // platePos or an unloaded area falls through to the handle check.
        final BlockPos platePos = this.getPlatePos();
        if (platePos != null
                && SimLevelUtil.isAreaActuallyLoaded(this.level, platePos, 1)
                && !this.level.getBlockState(platePos).is(LoconauticsRegistries.TURNTABLE_PLATE.get())) {
            return;
        }
        this.validateConstraintHandle();
        if (this.handle == null) {
            // The looked-up sub-level may be null, which reattachConstraint accepts.
            this.reattachConstraint((ServerSubLevel) SubLevelContainer.getContainer(this.level).getSubLevel(id), true);
        }
    }

    /** Recreates the local rotary constraint, optionally refreshing plate parent metadata first. */
    public void reattachConstraint(@Nullable final ServerSubLevel plateSubLevel, final boolean updatePlate) {
        final BlockPos platePos = this.getPlatePos();
        if (platePos == null) {
            return;
        }

        // Any existing handle is removed first, so two constraints never exist at once.
        this.removeHandle();
        if (updatePlate) {
            this.associatePlateWithParent();
        }

        final BlockState plateState = this.level.getBlockState(platePos);
        if (!plateState.is(LoconauticsRegistries.TURNTABLE_PLATE.get())) {
            return;
        }

        final Direction plateFacing = plateState.getValue(DirectionalKineticBlock.FACING);
        // Here the anchor offset follows the facing stored in the plate block's own state.
        this.attachConstraints(plateSubLevel, JOMLConversion.toJOML(platePos.relative(plateFacing).getCenter()));
    }

    /** Restores the plate block entity's link to this bearing. */
    public void associatePlateWithParent() {
        final BlockPos platePos = this.getPlatePos();
        if (platePos == null) {
            return;
        }
        if (this.level.getBlockEntity(platePos) instanceof final TurntablePlateBlockEntity plate) {
            plate.setParent(this);
        }
    }

    /**
     * The bearing-side anchor is the centre of the block in front of the bearing. The plate-side
     * anchor is attachPos moved back by PLATE_ANCHOR_SEPARATION_BIAS along the plate facing, and
     * each side's axis is its own facing normal.
     */
    private void attachConstraints(@Nullable final ServerSubLevel plateSubLevel, final Vector3d attachPos) {
        final BlockPos platePos = this.getPlatePos();
        if (platePos == null) {
            return;
        }
        final BlockState plateState = this.level.getBlockState(platePos);
        if (!plateState.is(LoconauticsRegistries.TURNTABLE_PLATE.get())) {
            return;
        }

        final Direction facing = this.getBlockState().getValue(DirectionalKineticBlock.FACING);
        final Vector3d anchorPos = JOMLConversion.toJOML(this.getBlockPos().relative(facing).getCenter());

        final net.minecraft.world.phys.Vec3 facingVec = net.minecraft.world.phys.Vec3.atLowerCornerOf(facing.getNormal());
        final net.minecraft.world.phys.Vec3 plateFacingVec = net.minecraft.world.phys.Vec3.atLowerCornerOf(plateState.getValue(DirectionalKineticBlock.FACING).getNormal());

        final RotaryConstraintConfiguration constraint = new RotaryConstraintConfiguration(
                anchorPos,
                attachPos.sub(JOMLConversion.toJOML(plateFacingVec.scale(PLATE_ANCHOR_SEPARATION_BIAS))),
                JOMLConversion.toJOML(facingVec),
                JOMLConversion.toJOML(plateFacingVec)
        );

        final ServerSubLevelContainer container = SubLevelContainer.getContainer((ServerLevel) this.level);

        final ServerSubLevel containingSubLevel = (ServerSubLevel) Sable.HELPER.getContaining(this);
        // If the plate is the bearing's own containing sub-level, no constraint is added and the
        // handle stays as it was.
        if (containingSubLevel == plateSubLevel) {
            return;
        }

        this.handle = (RotaryConstraintHandle) container.physicsSystem().getPipeline().addConstraint(containingSubLevel, plateSubLevel, constraint);
    }

    @Override
    protected void write(final CompoundTag compound, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(compound, registries, clientPacket);
        // Motion state and the override are written to both saves and client packets.
        this.motion.write(compound);
        compound.putFloat("SpeedOverride", this.speedOverride);
        if (!clientPacket) {
            // Server-internal: signal bindings never ride the client update packet.
            this.signals.write(compound);
        }
        // A null UUID or plate position writes no key, and read only assigns these fields when the
        // key is present.
        if (this.subLevelID != null) {
            compound.putUUID("SubLevelID", this.subLevelID);
        }
        if (this.platePos != null) {
            compound.put("TurntablePlate", NbtUtils.writeBlockPos(this.platePos));
        }
        AssemblyException.write(compound, registries, this.lastException);
    }

    @Override
    protected void read(final CompoundTag compound, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(compound, registries, clientPacket);
        this.motion.read(compound);
        // A missing key reads as 0, which means no override.
        this.speedOverride = compound.getFloat("SpeedOverride");
        if (!clientPacket) {
            this.signals.read(compound);
        }
        if (compound.hasUUID("SubLevelID")) {
            this.setSubLevelID(compound.getUUID("SubLevelID"));
        }
        if (compound.contains("TurntablePlate")) {
            this.setPlatePos(NbtUtils.readBlockPos(compound, "TurntablePlate").orElse(null));
        }
        this.lastException = AssemblyException.read(compound, registries);
        // Once behaviours exist, the scroll value overrides the trigger read from the motion NBT.
        if (this.triggerOption != null) {
            this.motion.setTrigger(this.triggerOption.get());
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // The constraint is removed on every invalidation, on both sides.
        this.removeHandle();
        if (this.level == null || !this.level.isClientSide) {
            if (this.level != null) {
                TurntableGhosts.untrackLive(this);
                // On a chunk unload the bearing becomes a ghost instead of
                // clearing its registry state.
                if (!this.removedForGood && this.isChunkUnloaded()) {
                    TurntableGhosts.ghostify(this);
                    return;
                }
            }
            // On a real removal, or with no level, signals are released and all plate bookkeeping
            // is forgotten; the client side skips this block.
            this.releaseSignals();
            TurntableRegistry.unregister(this.subLevelID);
            TurntableRegistry.forgetPlate(this.subLevelID);
            TrackHostFrames.forget(this.subLevelID);
        }
    }

    /** Marks removal as part of controlled assembly so its plate is not destroyed. */
    public void beforeAssembly() {
        this.assembling = true;
    }

    @Override
    public void remove() {
        // Flagged first so invalidate can tell this removal apart from a chunk unload.
        this.removedForGood = true;
        // The plate is destroyed only on the server, and only when the bearing is not being moved
        // into an assembly.
        if (!this.level.isClientSide && !this.assembling) {
            this.destroyPlate();
        }
        super.remove();
    }

    public boolean isAssembled() {
        return this.getBlockState().getValue(TurntableBearingBlock.ASSEMBLED);
    }

    @Nullable
    private SubLevel getAttachedSubLevel() {
        // Looks up the plate by UUID in the level's sub-level container.
        return SubLevelContainer.getContainer(this.level).getSubLevel(this.subLevelID);
    }

    @Nullable
    private SubLevel getContainingSubLevel() {
        return Sable.HELPER.getContaining(this);
    }

    private void destroyPlate() {
        final BlockPos platePos = this.getPlatePos();
        if (platePos == null) {
            return;
        }

        final SubLevelContainer container = SubLevelContainer.getContainer(this.level);
        if (container == null) {
            return;
        }
        // If the stored UUID has no sub-level in the container, the plate block is left untouched.
        if (this.subLevelID != null && container.getSubLevel(this.subLevelID) == null) {
            return;
        }

        if (this.level.getBlockState(platePos).is(LoconauticsRegistries.TURNTABLE_PLATE.get())) {
            // The plate block entity gets beforeAssembly first, then the block becomes air using
            // only the client-update flag, so no neighbour updates fire.
            LoconauticsRegistries.TURNTABLE_PLATE.get().withBlockEntityDo(this.level, platePos, TurntablePlateBlockEntity::beforeAssembly);
            this.level.setBlock(platePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void removeHandle() {
        if (this.handle != null) {
            this.handle.remove();
            this.handle = null;
        }
    }

    public double getTargetAngleDegrees() {
        return this.motion.targetAngleDegrees();
    }

    public List<TurntableInstruction> getInstructions() {
        return this.motion.instructions();
    }

    public TurntableTriggerMode getTrigger() {
        // Before addBehaviours has run, the motion's stored trigger is returned.
        return this.triggerOption == null ? this.motion.trigger() : this.triggerOption.get();
    }

    public @NotNull KineticBlockEntity getExtraKinetics() {
        return this.cogwheel;
    }

    public boolean shouldConnectExtraKinetics() {
        return false;
    }

    public String getExtraKineticsSaveName() {
        // Key under which the extra cog's data is saved.
        return "TurntableCog";
    }

    @Override
    public float propagateRotationTo(final KineticBlockEntity target, final BlockState stateFrom, final BlockState stateTo, final BlockPos diff, final boolean connectedViaAxes, final boolean connectedViaCogs) {
        // With a plate attached, rotation passes to a plate block at ratio 1, so the plate runs at
        // the bearing's speed in the kinetic network.
        if (this.getPlatePos() != null && stateTo.getBlock() instanceof TurntablePlateBlock) {
            return 1;
        }
        return super.propagateRotationTo(target, stateFrom, stateTo, diff, connectedViaAxes, connectedViaCogs);
    }

    public boolean isCustomConnection(final KineticBlockEntity other, final BlockState state, final BlockState otherState) {
        return this.getPlatePos() != null && otherState.getBlock() instanceof TurntablePlateBlock;
    }

    @Override
    public List<BlockPos> addPropagationLocations(final IRotate block, final BlockState state, final List<BlockPos> neighbours) {
        // The plate's plot position is added as a propagation neighbour even though it is not
        // adjacent in the world.
        if (this.getPlatePos() != null) {
            neighbours.add(this.getPlatePos());
        }
        return super.addPropagationLocations(block, state, neighbours);
    }

    @Nullable
    public BlockPos getPlatePos() {
        return this.platePos;
    }

    public void setPlatePos(@Nullable final BlockPos platePos) {
        this.platePos = platePos;
    }

    @Nullable
    public UUID getSubLevelID() {
        return this.subLevelID;
    }

    public void setSubLevelID(@Nullable final UUID subLevelID) {
        this.subLevelID = subLevelID;
    }

    public float calculateStressApplied() {
        // The bearing bills no stress itself; the extra cogwheel carries the plate's load.
        return 0.0f;
    }

    public AssemblyException getLastAssemblyException() {
        return this.lastException;
    }

    public @Nullable Iterable<@NotNull SubLevel> sable$getConnectionDependencies() {
        final SubLevel attached = this.getAttachedSubLevel();
        // The plate sub-level is the only dependency reported; null when it cannot be found.
        return attached == null ? null : List.of(attached);
    }

    /**
     * Value box shown on the faces whose axis differs from the facing, pulled 5/16 of a block back
     * against the facing direction and drawn at 0.35 scale.
     */
    private static class TriggerValueBox extends CenteredSideValueBoxTransform {
        TriggerValueBox() {
            super((state, direction) -> direction.getAxis() != state.getValue(DirectionalKineticBlock.FACING).getAxis());
        }

        @Override
        public Vec3 getLocalOffset(final LevelAccessor level, final BlockPos pos, final BlockState state) {
            final Vec3i facing = state.getValue(DirectionalKineticBlock.FACING).getNormal();
            return super.getLocalOffset(level, pos, state).subtract(Vec3.atLowerCornerOf(facing).scale(5. / 16));
        }

        protected Vec3 getSouthLocation() {
            // South-face point at the block centre, a quarter pixel inside the face.
            return VecHelper.voxelSpace(8, 8, 15.75);
        }

        public float getScale() {
            return 0.35f;
        }
    }

    /** Extra cogwheel of the bearing; its stress is billed according to the parent's plate speed. */
    public static class TurntableCogwheelBlockEntity extends KineticBlockEntity implements ExtraKinetics.ExtraKineticsBlockEntity {
        /**
         * Cog setup for the extra cogwheel: no shafts on any face, and the rotation axis follows
         * the bearing's facing.
         */
        public static final ICogWheel EXTRA_COGWHEEL_CONFIG = new ICogWheel() {
            @Override
            public boolean hasShaftTowards(final LevelReader world, final BlockPos pos, final BlockState state, final Direction face) {
                return false;
            }

            @Override
            public Direction.Axis getRotationAxis(final BlockState state) {
                return state.getValue(DirectionalKineticBlock.FACING).getAxis();
            }
        };

        private final TurntableBearingBlockEntity parent;

        public TurntableCogwheelBlockEntity(final BlockEntityType<?> typeIn, final BlockPos pos, final BlockState state, final TurntableBearingBlockEntity parent) {
            // The position is wrapped in ExtraBlockPos while the state is the bearing's own.
            super(typeIn, new ExtraBlockPos(pos), state);
            this.parent = parent;
        }

        @Override
        public void onSpeedChanged(final float previousSpeed) {
            super.onSpeedChanged(previousSpeed);
            // Starting to spin while unassembled requests assembly on the parent's next tick;
            // stopping never requests disassembly here.
            if (this.speed != 0.0f && !this.parent.isAssembled()) {
                this.parent.assembleNextTick = true;
            }
        }

        public float calculateStressApplied() {
            // The billed impact comes from the parent's plate speed and is 0 while the parent is
            // unassembled; the value is also cached in lastStressApplied.
            this.lastStressApplied = this.parent.plateStressImpact(this.getTheoreticalSpeed());
            return this.lastStressApplied;
        }

        public KineticBlockEntity getParentBlockEntity() {
            return this.parent;
        }

        protected boolean canPropagateDiagonally(final IRotate block, final BlockState state) {
            return true;
        }

        public Component getKey() {
            return Component.translatable("loconautics.extra_kinetics.turntable_cog");
        }
    }
}
