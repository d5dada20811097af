package com.rallarel.loconautics.content.knuckle;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.copycat.CopycatBlockLogic;
import com.rallarel.loconautics.common.copycat.CopycatMaterialHolder;
import com.rallarel.loconautics.common.copycat.CopycatMaterialStore;
import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour;
import com.rallarel.loconautics.trainphysics.coupling.TwistLink;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;
import com.simibubi.create.api.schematic.nbt.PartialSafeNBT;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class KnuckleBlockEntity extends SmartBlockEntity implements PartialSafeNBT, BlockEntitySubLevelActor, SteelCableHolder, CopycatMaterialHolder {

    private static final long NOT_ENGAGED = -1L;

    private static final double TIP_OUTWARD = 0.04;
    private static final double TIP_HEIGHT = 0.53;

    @Nullable
    private UUID partnerSubLevelId = null;
    @Nullable
    private BlockPos partnerLocalPos = null;
    private boolean coupled;
    private boolean panelLocked;
    /** Game time until which rotation stays locked after an uncouple. */
    private transient long rotateLockUntil;
    /** Game time until which re-coupling stays locked after an uncouple. */
    private transient long coupleLockUntil;
    /**
     * Post-uncouple hold target: the other knuckle this side is kept apart from.
     * {@code null} = not held.
     */
    @Nullable
    private transient UUID holdSubLevelId;
    @Nullable
    private transient BlockPos holdLocalPos;

    /**
     * Game time the current engagement started; {@code NOT_ENGAGED} until it does.
     * {@code engageFrom} is the hinge gap at that moment, {@code engageGain()} ramps from it to the rest gap.
     */
    private transient long engagedAt = NOT_ENGAGED;
    private transient double engageFrom = 2.0;
    /** Consecutive scans that did not find the partner. */
    private transient int missingScans;
    /** Native sub-level constraint for a non-rigid pair; {@code null} = released */
    private transient KnuckleJoint.Live joint;

    /** Smoothed animation clip the client renders */
    private transient float clip;
    /**
     * Set once the gap clip reaches {@code 2} while connected; keeps the target at {@code 2}
     * until the knuckle disconnects.
     */
    private transient boolean clipLatched;

    /** Game-time of the last client clip update; {@code NaN} = the first frame has not run yet */
    private transient double clipClock = Double.NaN;

    private final CopycatMaterialStore copycat = new CopycatMaterialStore(this);

    public KnuckleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(new SteelCableHolderBehaviour(this, strandCapacity()));
    }

    @Override
    public Vec3 getAttachmentPoint() {
        Vector3d tip = tipLocal(worldPosition, getBlockState().getValue(KnuckleBlock.FACING));
        return new Vec3(tip.x, tip.y, tip.z);
    }

    /**
     * The clip position the client renders: eased toward its target at {@link KnuckleTuning#positionLerp}
     * per game tick, so frame rate does not change the approach. The first frame snaps to the target.
     */
    public float animationClip(double hingeGap, float partialTicks) {
        float target = clipTarget(hingeGap);
        if (level == null) return target;
        double now = level.getGameTime() + partialTicks;
        boolean firstFrame = Double.isNaN(clipClock);
        // This is clamped at zero so a clock that steps backward between frames cannot push the
        // clip away from its target.
        double dt = firstFrame ? 0 : Math.max(0, now - clipClock);
        clipClock = now;
        if (firstFrame) return clip = target;
        // The easing fraction depends only on elapsed game time, so two half-tick frames move the
        // clip as far as one full-tick frame, because exp(-a) * exp(-b) = exp(-(a + b)).
        clip += (target - clip) * (float) (1 - Math.exp(-dt * KnuckleTuning.positionLerp));
        // Snapping within 1e-3 stops the exponential tail from creeping toward the target forever.
        if (Math.abs(target - clip) < 1.0E-3F) clip = target;
        return clip;
    }

    private float clipTarget(double hingeGap) {
        if (!isConnected()) {
            clipLatched = false;
            // a releasing knuckle follows the gap clip; otherwise the redstone lock decides the pose
            return isReleasing() ? KnuckleTuning.clipForGap(hingeGap) : isRedstoneLocked() ? 2.0F : 0f;
        }
        // Once latched, the clip stays at 2 even if the gap reopens while still connected. The
        // latch is cleared only on the not-connected path above.
        if (clipLatched) return 2.0F;
        float gapClip = KnuckleTuning.clipForGap(hingeGap);
        if (gapClip >= 2.0F) clipLatched = true;
        return gapClip;
    }

    /** True when {@link KnuckleBlock#redstoneLocked} reports a redstone lock for this knuckle. */
    public boolean isRedstoneLocked() {
        return level != null && KnuckleBlock.redstoneLocked(level, worldPosition, getBlockState().getValue(KnuckleBlock.FACING));
    }

    public boolean isPanelLocked() {
        return panelLocked;
    }

    public void setPanelLocked(boolean locked) {
        if (panelLocked == locked) return;
        panelLocked = locked;
        sendData();
    }

    @Override
    public CopycatMaterialStore copycat() { return copycat; }

    /** Model data carrying the hosted copycat material. */
    @Override
    public ModelData getModelData() {
        return CopycatBlockLogic.modelData(copycat);
    }

    public boolean isConnected() {
        return coupled && partnerSubLevelId != null;
    }

    /** Partner still recorded but no longer coupled. */
    public boolean isReleasing() {
        return !coupled && partnerSubLevelId != null;
    }

    /** Both sides agree without coordination: the side with the lower sub-level UUID is the controller. */
    public boolean isController(UUID ownSubLevelId) {
        // If both UUIDs are equal, neither side is the controller. UUID.compareTo gives the same
        // order on both sides, so exactly one of two distinct sub-levels controls.
        return partnerSubLevelId != null && ownSubLevelId.compareTo(partnerSubLevelId) < 0;
    }

    @Nullable
    public UUID getPartnerSubLevelId() {
        return partnerSubLevelId;
    }

    @Nullable
    public BlockPos getPartnerLocalPos() {
        return partnerLocalPos;
    }

    public void movePartnerPos(BlockPos partnerLocalPos) {
        this.partnerLocalPos = partnerLocalPos;
        this.missingScans = 0; // the partner was found again
        this.setChanged();
    }

    public void setConnection(UUID partnerSubLevel, BlockPos partnerLocalPos) {
        this.partnerSubLevelId = partnerSubLevel;
        this.partnerLocalPos = partnerLocalPos;
        this.coupled = true;
        this.missingScans = 0;
        traceTransition("couple");
        // drop any joint or rail pair left from before; the physics tick rebuilds it
        releaseCoupling();
        writeConnectedState(true);
        this.setChanged();
        this.sendData();
    }

    /** Counts one scan that missed the partner; true once four consecutive scans have missed it. */
    boolean partnerMissedTooLong() {
        // The counter is pre-incremented, so the fourth consecutive miss is the first call to
        // return true. Later misses keep returning true until partnerSeen or movePartnerPos resets
        // it.
        return ++missingScans >= KnuckleTuning.MISSING_PARTNER_SCANS;
    }

    void partnerSeen() {
        missingScans = 0;
    }

    private void traceTransition(String what) {
        if (level != null && !level.isClientSide) LoconauticsConstants.LOGGER.info("[knuckle] {} {} partner={} tick={}", what, worldPosition, partnerSubLevelId, level.getGameTime());
    }

    /**
     * Uncouple: hands the contacts back, releases the coupling and starts the rotate and couple locks.
     * The partner stays recorded.
     */
    public void clearConnection() {
        traceTransition("uncouple");
        var stack = new Throwable().getStackTrace();
        LoconauticsConstants.LOGGER.info("[iss234k] clearConnection {} called from {} < {} < {}", worldPosition, stack.length > 1 ? stack[1] : "?", stack.length > 2 ? stack[2] : "?", stack.length > 3 ? stack[3] : "?");
        // This must run while partnerSubLevelId is still set, because returnContacts needs it. The
        // partner is deliberately left recorded, which makes isReleasing true afterwards.
        returnContacts();
        releaseCoupling();
        coupled = false;
        if (level != null) {
            // If level is null, neither lock is set and both keep their previous values.
            rotateLockUntil = level.getGameTime() + KnuckleTuning.ROTATE_LOCK_TICKS; // ~2 s
            coupleLockUntil = level.getGameTime() + KnuckleTuning.COUPLE_LOCK_TICKS; // ~3 s
        }
        writeConnectedState(false);
        this.setChanged();
        this.sendData();
    }

    /** Re-enables contacts between this knuckle's sub-level and the partner's (server side only). */
    private void returnContacts() {
        if (partnerSubLevelId == null || level == null || level.isClientSide) return;
        if (!(Sable.HELPER.getContaining(this) instanceof SubLevel own)) return;
        SubLevelContacts.enableCoupled(own.getUniqueId(), partnerSubLevelId);
    }

    /** Forget the partner without touching the locks. */
    public void clearPartner() {
        this.partnerSubLevelId = null;
        this.partnerLocalPos = null;
        this.setChanged();
        this.sendData();
    }

    /** True for a short while after an uncouple. */
    public boolean isRotateLocked() {
        return level != null && level.getGameTime() < rotateLockUntil;
    }

    /** True for a while after an uncouple; lasts longer than the rotate lock. */
    public boolean isCouplingLocked() {
        return level != null && level.getGameTime() < coupleLockUntil;
    }

    // ── Post-uncouple hold ────

    void holdApartFrom(UUID otherSubLevel, BlockPos otherLocalPos) {
        this.holdSubLevelId = otherSubLevel;
        this.holdLocalPos = otherLocalPos;
    }

    void releaseHold() { holdSubLevelId = null; holdLocalPos = null; }

    boolean isHeldApart() { return holdSubLevelId != null; }

    @Nullable UUID holdSubLevelId() { return holdSubLevelId; }

    @Nullable BlockPos holdLocalPos() { return holdLocalPos; }

    private void writeConnectedState(boolean connected) {
        if (this.level == null) return;
        BlockState state = this.level.getBlockState(this.worldPosition);
        if (!state.hasProperty(KnuckleBlock.CONNECTED)) return;
        if (state.getValue(KnuckleBlock.CONNECTED) != connected) {
            // Flag 3 updates neighbours and sends the change to clients. The write is skipped when
            // the value already matches, and when the block no longer has the property.
            this.level.setBlock(this.worldPosition, state.setValue(KnuckleBlock.CONNECTED, connected), 3);
        }
    }

    // ── BlockEntitySubLevelActor ──

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // When any of these checks fails, control falls through to releaseCoupling below. Only the
        // controller side of a live pair, with a distinct and loaded partner sub-level, reaches
        // the engaged branch.
        if (!(this.coupled
                && this.partnerSubLevelId != null
                && this.partnerLocalPos != null
                && this.level != null
                && this.isController(subLevel.getUniqueId())
                && SubLevelContainer.getContainer(subLevel.getLevel()) instanceof ServerSubLevelContainer container
                && container.getSubLevel(this.partnerSubLevelId) instanceof ServerSubLevel partnerSub
                && partnerSub != subLevel
                && !partnerSub.isRemoved()
                && partnerSub.getLevel().getBlockEntity(this.partnerLocalPos) instanceof KnuckleBlockEntity partnerBe
                && partnerBe.isConnected())) {
        } else {
        final UUID ownSubLevelId = subLevel.getUniqueId();
        final Vector3d hingeA = hingeLocal(this.worldPosition,
                this.getBlockState().getValue(KnuckleBlock.FACING));
        final Vector3d hingeB = hingeLocal(partnerBe.worldPosition,
                partnerBe.getBlockState().getValue(KnuckleBlock.FACING));

        // first engaged tick: remember when and at which world-space hinge gap it started
        if (engagedAt == NOT_ENGAGED) {
            // Copies are transformed because JOML transformPosition writes into its argument, and
            // hingeA and hingeB are still needed in local space below.
            Vector3d worldA = subLevel.logicalPose().transformPosition(new Vector3d(hingeA));
            Vector3d worldB = partnerSub.logicalPose().transformPosition(new Vector3d(hingeB));
            engagedAt = level.getGameTime();
            // The world-space distance becomes the starting length of the ramp. It stays fixed
            // until releaseCoupling resets engagedAt to NOT_ENGAGED.
            engageFrom = worldA.distance(worldB);
        }

        // both bodies rigid: the rail coupler takes the pair; otherwise a joint holds them together
        boolean bar = KnuckleRailCoupler.rigid(subLevel) && KnuckleRailCoupler.rigid(partnerSub);
        KnuckleRailCoupler.traceHingePair(this, subLevel, hingeA, partnerSub, hingeB, bar);
        if (bar) {
            // drop the joint before the rail coupler takes over
            KnuckleJoint.release(joint);
            joint = null;
            // This eases the target length from the starting gap to the rest gap of 2.0. For
            // example, with engageFrom 2.6 after four ticks (gain 0.5), the length is 2.6 + (2.0 -
            // 2.6) * 0.5 = 2.3, and from tick eight on it is 2.0.
            double length = engageFrom
                    + (KnuckleTuning.REST_LENGTH - engageFrom) * engageGain();
            KnuckleRailCoupler.put(this, new KnuckleRailCoupler.Pair(
                    ownSubLevelId, hingeA,
                    partnerSub.getUniqueId(), hingeB,
                    length, level.getGameTime()));
            return; // the rail coupler owns the pair now
        }
        // This clears any rail pair from a tick when both bodies were rigid, so the pair is never
        // held by the rail coupler and the joint at once.
        KnuckleRailCoupler.remove(this);
        // The previous joint is passed back in, so hold can reuse or replace it instead of
        // stacking a second constraint.
        joint = KnuckleJoint.hold(joint, subLevel, hingeA, partnerSub, hingeB,
                engageFrom, engageGain());
        return;
        }
        // not coupled, not the controller or partner gone: drop anything previously held
        releaseCoupling();
    }

    /** Releases the rail coupler pair and the joint when this block entity goes away. */
    @Override
    public void invalidate() {
        KnuckleRailCoupler.remove(this);
        KnuckleJoint.release(joint);
        joint = null;
        super.invalidate();
    }

    /** True once eight ticks have passed since the pair engaged. */
    boolean engageDone() {
        return level != null && engagedAt != NOT_ENGAGED && level.getGameTime() - engagedAt >= 8L;
    }

    /** engage progress 0→1 across eight ticks */
    private double engageGain() {
        // This is only meaningful once engagedAt has been set. The physics tick sets it before its
        // first call here, and the clamp keeps the gain within 0..1.
        long elapsed = level.getGameTime() - engagedAt;
        return Math.max(0, Math.min(1, elapsed / 8.0));
    }

    public void releaseCoupling() {
        KnuckleRailCoupler.remove(this);
        // this side stops tugging on its partner
        KnuckleJoint.release(joint);
        joint = null;
        // Resetting to NOT_ENGAGED makes the next engagement start its eight-tick ramp from a
        // newly measured gap.
        engagedAt = NOT_ENGAGED;
        engageFrom = 2.0;
    }

    @Override
    public Iterable<SubLevel> sable$getConnectionDependencies() {
        // A releasing knuckle still records its partner but reports no dependency, because coupled
        // is false.
        if (!coupled || partnerSubLevelId == null || level == null) return List.of();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return List.of();
        SubLevel partner = container.getSubLevel(partnerSubLevelId);
        return partner != null ? List.of(partner) : List.of();
    }

    /** Cable attachment tip for a knuckle at {@code p}: slightly out from the block centre toward {@code facing}. */
    static Vector3d tipLocal(BlockPos p, Direction facing) {
        // For example, facing EAST at (0, 0, 0) gives (0.54, 0.53, 0.5). Only the horizontal steps
        // of facing are used.
        return new Vector3d(
                p.getX() + 0.5 + facing.getStepX() * TIP_OUTWARD,
                p.getY() + TIP_HEIGHT,
                p.getZ() + 0.5 + facing.getStepZ() * TIP_OUTWARD);
    }

    /** Hinge point of this knuckle in its sub-level's local space. */
    public Vector3d hingePlot() {
        return hingeLocal(worldPosition, getBlockState().getValue(KnuckleBlock.FACING));
    }

    /** World-space gap from this hinge to the mate's hinge, measured along this knuckle's facing. */
    public double signedHingeGap(ServerSubLevel own, ServerSubLevel partner, KnuckleBlockEntity mate) {
        var facing = getBlockState().getValue(KnuckleBlock.FACING);
        // transformNormal applies only the rotation, so the outward axis is a direction unaffected
        // by the sub-level's position.
        Vector3d outward = own.logicalPose().transformNormal(new Vector3d(
                facing.getStepX(), facing.getStepY(), facing.getStepZ()), new Vector3d());
        Vector3d here = own.logicalPose().transformPosition(hingePlot());
        Vector3d there = partner.logicalPose().transformPosition(mate.hingePlot());
        // The result is positive when the mate's hinge lies ahead of this one along this knuckle's
        // facing, and negative when it lies behind.
        return there.sub(here).dot(outward);
    }

    /** Twist link to the partner; only the controller side of a live coupling returns one. */
    @Nullable
    public TwistLink twistLink(ServerSubLevel own) {
        if (isConnected() && level != null && partnerLocalPos != null && isController(own.getUniqueId())
                && level.getBlockEntity(partnerLocalPos) instanceof KnuckleBlockEntity partner && partner.isConnected()) {
            return new TwistLink(own.getUniqueId(), hingePlot(), partnerSubLevelId, partner.hingePlot(),
                    TwistLink.Kind.KNUCKLE, 1.0, null);
        }
        return null;
    }

    /**
     * The hinge sits on the block face opposite facing, at 7/16 height, and facing's Y step is
     * ignored. For example, facing NORTH at (0, 0, 0) gives (0.5, 0.4375, 1.0).
     */
    static Vector3d hingeLocal(BlockPos p, net.minecraft.core.Direction facing) {
        return new Vector3d(p.getX() + 0.5 - 0.5 * facing.getStepX(),
                p.getY() + 0.4375,
                p.getZ() + 0.5 - 0.5 * facing.getStepZ());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (partnerSubLevelId != null) tag.putString("PartnerSubLevel", partnerSubLevelId.toString());
        if (partnerLocalPos != null) tag.putLong("PartnerLocalPos", partnerLocalPos.asLong());
        tag.putBoolean("Coupled", coupled);
        // PanelLocked travels only in client sync packets, so it is not saved with the world and
        // reads back as false after a reload.
        if (clientPacket) tag.putBoolean("PanelLocked", panelLocked);
        copycat.write(tag, registries);
    }

    /** Schematic-safe save: keeps the copycat material but not the coupling. */
    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        // Partner and coupling keys are left out, so a knuckle pasted from a schematic starts with
        // no partner.
        super.writeSafe(tag, registries);
        copycat.writeSafe(tag, registries);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Absent keys leave the partner fields null, and a missing Coupled flag reads as false.
        // Older or schematic-safe tags therefore load uncoupled.
        partnerSubLevelId = tag.contains("PartnerSubLevel") ? UUID.fromString(tag.getString("PartnerSubLevel")) : null;
        partnerLocalPos = tag.contains("PartnerLocalPos") ? BlockPos.of(tag.getLong("PartnerLocalPos")) : null;
        coupled = tag.getBoolean("Coupled");
        if (clientPacket) panelLocked = tag.getBoolean("PanelLocked");
        copycat.read(tag, registries, clientPacket);
    }
}
