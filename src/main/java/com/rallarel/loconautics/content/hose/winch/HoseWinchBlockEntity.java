package com.rallarel.loconautics.content.hose.winch;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.strand.RemovedSubLevels;
import com.rallarel.loconautics.common.strand.RopeGeometry;
import com.rallarel.loconautics.common.strand.RopePullTrace;
import com.rallarel.loconautics.common.strand.StrandEndpoints;
import com.rallarel.loconautics.common.strand.StrandHolder;
import com.rallarel.loconautics.common.strand.StrandSnap;
import com.rallarel.loconautics.content.hose.HoseFluidCarrier;
import com.rallarel.loconautics.content.hose.HoseHolderBehaviour;
import com.rallarel.loconautics.content.hose.HoseStrand;
import com.rallarel.loconautics.content.hose.HoseStrandHolder;
import com.rallarel.loconautics.content.hose.HoseStrandManager;
import com.rallarel.loconautics.content.hose.flow.HosePressure;
import com.rallarel.loconautics.content.hose.flow.HoseSourceProbe;
import com.rallarel.loconautics.content.hose.flow.PressureProbe;
import com.rallarel.loconautics.content.hose.link.HoseLinks;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.content.hose.rope.HoseRope;
import com.rallarel.loconautics.content.hose.rope.HoseRopeManager;
import com.rallarel.loconautics.network.packets.attachment.StrandPointsPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.portal.PortalTwins;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticEffectHandler;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.infrastructure.config.AllConfigs;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.List;
import java.util.UUID;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The hose winch: a kinetic block-entity holding one end of a hose strand. It drives the strand's
 * physics {@link HoseRope} (reeling by kinetic speed, or paying out while free-spinning), passes fluid
 * through to the far end, and snaps the hose back into an item when the far end disappears or the
 * rope tears.
 */
public class HoseWinchBlockEntity extends GeneratingKineticBlockEntity implements HoseStrandHolder, HoseFluidCarrier {

    /** Coil-rotation scalar — degrees the reel turns per (RPM × tick); ×20 ticks/s ≈ RPM×6°/s visually. */
    private static final float COIL_DEGREES_PER_RPM_TICK = 0.3f;

    // ---- anti-bungee tuning ----
    /** Stretch ratio above which a rope on a shared body is considered taut. */
    private static final double TAUT_STRETCH = 1.02;
    /**
     * Slack a train-to-train link keeps past its resting arc, so the rope between two trains hangs
     * in a bend instead of pulling them together. See {@link #driveRope}.
     */
    private static final double TRAIN_SLACK = 0.75;

    // ---- fluid pass-through ----
    /** Ticks a displayed flow outlives its last transfer. */
    private static final int FLOW_LINGER_TICKS = 3;
    /** Stress capacity a free-spinning winch provides at 1 RPM; scales with 1/|RPM|. */
    public static final float FREE_SPIN_CAPACITY = 256f;
    /** Rope excess over its desired extension tolerated before free-spin payout starts. */
    private static final double FREE_SPIN_SLACK = 0.001;
    /** Payout gained per block of excess past the slack band. */
    private static final double FREE_SPIN_GAIN = 30.0;
    /**
     * Payout per block of grab-hold length OVER the current rope extension, while a player
     * holds the nozzle — gentler than the free-fall gain.
     */
    private static final double FREE_SPIN_GRAB_GAIN = 0.5;
    /** Payout is clamped here. */
    private static final double FREE_SPIN_MAX_PAYOUT = 1.0;
    /** Smoothing factor of the payout — eases both rises and falls. */
    private static final double FREE_SPIN_PAYOUT_SMOOTH = 0.5;
    /** Re-apply the propagated RPM at most every this many ticks... */
    private static final int FREE_SPIN_APPLY_TICKS = 1;
    /**
     * ...and only once the smoothed speed drifts this far from the applied value.
     */
    private static final float FREE_SPIN_APPLY_STEP = 0.5f;
    /** Per-tick smoothing toward the freeSpinTarget. */
    private static final float FREE_SPIN_LERP = 0.2f;
    /** Throttle period, in ticks, for fill-refusal diagnostics. */
    private static final int FLOW_LOG_TICKS = 20;

    private HoseHolderBehaviour holder;
    /** The fluid face handed to neighbours; see {@link PassThrough}. */
    private final IFluidHandler passThrough = new PassThrough();
    private FluidStack flowFluid = FluidStack.EMPTY;
    private int flowTicks;
    private boolean flowReversed;
    /** Last-synced {@link #flowReversed} — re-sends data when it flips. */
    private boolean lastSyncedReversed;
    private boolean clientReversed;
    /** Per-transfer drain cap in mB ({@code pump / 2}); never 0. */
    private int flowRate = 1;
    // ---- server-tick fluid state: written in updateFluidState, synced via syncFluidState ----
    private boolean pressureReaches;
    private boolean suctionReaches;
    private final PressureProbe pressureProbe = new PressureProbe();
    private final HoseSourceProbe sourceProbe = new HoseSourceProbe();
    private float sprayStrength;
    private float throwStrength;
    private float reach;
    // server-side dedup keys for syncFluidState — change-gates the broadcast
    private float lastSyncedThrow = -1f;
    private float lastSyncedReach = -1f;
    private FluidStack lastSyncedFluid = FluidStack.EMPTY;

    // ---- client-synced flow/render state ----
    private float clientThrow;
    private float clientReach;
    private FluidStack clientFluid = FluidStack.EMPTY;
    private final LerpedFloat clientFill = LerpedFloat.linear().startWithValue(0);
    // ---- client-only fluid-wave phase ----
    private float wavePhase;
    private float wavePhaseRate;
    // ---- client-synced strand + coil-rotation state ----
    private boolean clientHasStrand;
    private float clientLength;
    @Nullable
    private UUID clientStrandId;
    @Nullable
    private UUID clientNozzleSub;
    @Nullable
    private BlockPos clientNozzleLocal;
    /** Double-buffered ponder rope points (read from the "PonderPts" tag); render interpolates prev→curr. */
    @Nullable
    private float[] ponderPtsIncoming;
    @Nullable
    private float[] ponderPtsPrev;
    @Nullable
    private float[] ponderPtsCurr;
    private float coilAngle;
    private float coilAnglePrev;
    /**
     * The smoothed free-spin payout, sustained by gravity or a player holding the nozzle;
     * see {@link #freeSpinPayout} and {@link #grabPayout}.
     */
    private double smoothedPayout;
    /** RPM target derived from {@link #smoothedPayout}; eased into {@link #freeSpinRpm}. */
    private float freeSpinTarget;
    /** Smoothed free-spin kinetic speed — eased toward {@link #freeSpinTarget}. */
    private float freeSpinRpm;
    /**
     * The free-spin speed currently propagated to the kinetic network — the value
     * {@link #getGeneratedSpeed()} returns. Stepped toward {@link #freeSpinRpm} only on a
     * meaningful change (see {@link #syncFreeSpin}), since each update propagates network-wide.
     */
    private float appliedRpm;
    /** Game time of {@link #appliedRpm}'s last step; paces {@link #FREE_SPIN_APPLY_TICKS}. */
    private long lastRpmApply;
    /** Rope stretch ratio at which a docked nozzle is tugged loose. */
    private static final double UNDOCK_STRETCH = 1.03;
    /**
     * Smoothed payout at which a free-spinning winch undocks a nozzle whose rope is merely at rest length.
     */
    private static final double FREE_SPIN_UNDOCK_PAYOUT = 0.5;
    /** Last nozzle world point seen by {@link #logReel} — diffed against the next to get the per-tick step. */
    @Nullable
    private Vec3 lastNozzleLog;

    public HoseWinchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // No rotation-indicator particles for the winch.
        this.effects = new KineticEffectHandler(this) {
            @Override
            public void queueRotationIndicators() {}

            @Override
            public void spawnRotationIndicators() {}
        };
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // This holder is created with the bundle flag set.
        holder = new HoseHolderBehaviour(this, /* holdsBundle */ true);
        behaviours.add(holder);
    }

    /** Breaking the winch pulls the hose. */
    public void onWinchBroken() {
        pullHose(null);
    }

    /**
     * Reel the hose back and eject it as an item — into {@code receiver}'s inventory if given,
     * else dropped via {@link #snapAt}. Does nothing on portal twins or with no hose attached.
     */
    public void pullHose(@Nullable ServerPlayer receiver) {
        // This is server-only; portal twins never eject a hose.
        if (level == null || level.isClientSide || isPortalTwin()) return;
        HoseStrand strand = getAttachedStrand();
        if (strand != null) snapAt(strand, false, receiver);
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        if (level.isClientSide) {
            coilAnglePrev = coilAngle;
            // At 0.3° per RPM per tick, 10 RPM turns the coil 3° per tick, which is 60° per
            // second.
            coilAngle += getSpeed() * COIL_DEGREES_PER_RPM_TICK;
            // The cast truncates toward zero, so the angle stays within ±360 with its sign kept.
            // Prev is shifted by the same amount, so the lerp between them never jumps. For
            // example, 370 and 365 become 10 and 5.
            float wrap = (int) (coilAngle / 360) * 360;
            coilAngle -= wrap;
            coilAnglePrev -= wrap;
            // double-buffer the ponder rope path so the render can lerp between server samples
            ponderPtsPrev = ponderPtsCurr;
            ponderPtsCurr = ponderPtsIncoming;
            // the fill gauge chases the synced reach; reset to 0 when there is none
            if (clientReach <= 1e-3f) clientFill.startWithValue(0);
            else {
                clientFill.chase(clientReach, 0.2, LerpedFloat.Chaser.LINEAR);
                clientFill.tickChaser();
            }
            // a faster wave as the synced throw rises
            float period = 40f - 26f * net.minecraft.util.Mth.clamp(clientThrow, 0f, 1f);
            wavePhaseRate = (float) (Math.PI * 2) / period;
            // Phase is kept in [0, 2π). The frame-smoothed getter extrapolates by one rate step
            // and can briefly exceed 2π.
            wavePhase = (float) ((wavePhase + wavePhaseRate) % (Math.PI * 2));
            return;
        }
        // Portal twins do no server work; the master block drives the strand.
        if (isPortalTwin()) return;

        HoseStrand strand = getAttachedStrand();
        // With no strand, the target drops to 0 so the propagated speed eases out instead of
        // lingering.
        if (strand == null) {
            clearFlow();
            // nothing attached: ease the propagated speed out
            freeSpinTarget = 0f;
            syncFreeSpin();
            return;
        }

        // Far-end loss snaps at the far end. A torn rope snaps at the winch end. Both return
        // before fluid or undock work on a strand that no longer exists.
        if (isNozzleGone(strand)) {
            snapAt(strand, true);
            return;
        }

        // ---- physics-rope reel/payout + rope-break ----
        driveRope(strand);
        HoseRopeManager ropeMgr = HoseRopeManager.get(level);
        HoseRope driven = ropeMgr == null ? null : ropeMgr.get(strand.id);
        // This runs after driveRope, so a rope that was created or restored this tick is checked
        // too.
        if (driven != null && driven.isActive() && driven.tickSnap()) {
            snapAt(strand, false);
            return;
        }

        // This must follow driveRope, which sets freeSpinTarget for this tick.
        syncFreeSpin();
        updateFluidState(strand);
        tryTensionUndock(strand); // a taut rope tugs the nozzle out of its dock
        HoseStrandManager mgr = HoseStrandManager.get(level);
        if (mgr != null) mgr.touch();
    }

    /** True when this block is a portal twin of another master block; twins do no server work. */
    private boolean isPortalTwin() {
        return level instanceof ServerLevel sl
            && PortalTwins.masterBlock(sl, getBlockPos()) != null;
    }

    /**
     * The server-tick authority for this winch's fluid state. {@link #passThrough} reads the fields this
     * writes, and {@code syncFluidState} ships changes to clients.
     */
    private void updateFluidState(HoseStrand strand) {
        float len = strand.currentLength;

        // one probe for both directions
        var p = pressureProbe.read(level, getBlockPos(), fluidInputSide());
        float push = Math.abs(p.push());
        float pull = Math.abs(p.pull());
        float pump = Math.max(push, pull);

        reach = HosePressure.reach(pump);
        pressureReaches = HosePressure.reaches(push, len);
        // Suction needs a nonzero pull before range is even checked.
        suctionReaches = pull > 0 && HosePressure.reaches(pull, len);
        // The drain cap is half the pump strength, floored, and at least 1. For example, pump 7
        // gives 3, and pump 1 gives 0, raised to 1.
        flowRate = Math.max(1, (int) (pump / 2f));

        HoseNozzleBlockEntity nozzle = resolveNozzle(strand);
        IFluidHandler linkSink = nozzle == null ? farLinkSink(strand) : null;
        // With no nozzle, a resolvable link sink counts as docked, so linked ends show a full hose
        // instead of spraying.
        boolean docked = nozzle != null ? nozzle.isDocked() : (linkSink != null);

        // Expire the visible flow; transfers re-assert it.
        if (flowTicks > 0) flowTicks--;
        else flowFluid = FluidStack.EMPTY;

        sprayStrength = 0f;
        if (docked) {
            // docked or linked: the hose shows full whenever either pressure direction reaches
            reach = (pressureReaches || suctionReaches) ? len : 0f;
        } else if (pressureReaches) {
            sprayStrength = HosePressure.strength(pump, len);
        }
        // Throw is zero unless a transfer is still lingering, so the beads animate only while
        // fluid actually moves.
        throwStrength = flowFluid.isEmpty() ? 0f : sprayStrength; // cosmetic: beads follow the throw

        // push the resolved suction into the nozzle
        if (nozzle != null) nozzle.setSuckPower(suctionReaches ? HosePressure.strength(pull, len) : 0f);

        syncFluidState();
    }

    /** Ships {@link #updateFluidState}'s results to clients, change-gated by the dedup fields. */
    private void syncFluidState() {
        // Resending only happens past these thresholds: 0.02 of throw, 0.1 block of reach, a
        // direction flip, or a fluid change. The -1 starting values force the first comparison to
        // differ.
        if (Math.abs(throwStrength - lastSyncedThrow) > 0.02f || Math.abs(reach - lastSyncedReach) > 0.1f
            || flowReversed != lastSyncedReversed || !FluidStack.isSameFluidSameComponents(flowFluid, lastSyncedFluid)) {
            lastSyncedReversed = flowReversed;
            lastSyncedThrow = throwStrength;
            lastSyncedReach = reach;
            lastSyncedFluid = flowFluid.copy();
            sendData();
        }
    }

    /** Everything off at once: no pressure, no suction, no visible flow, no throw. */
    private void clearFlow() {
        pressureReaches = suctionReaches = false;
        sprayStrength = 0f;
        flowTicks = 0;
        flowFluid = FluidStack.EMPTY;
        reach = throwStrength = 0f;
        syncFluidState();
    }

    /** Mark a transfer: show it for {@link #FLOW_LINGER_TICKS} ticks, in the given direction. */
    private void noteFlow(FluidStack moved, boolean reversed) {
        flowReversed = reversed;
        // Only the fluid identity is kept. An amount of 1 keeps it non-empty for isEmpty checks
        // and comparisons.
        flowFluid = moved.copyWithAmount(1);
        flowTicks = FLOW_LINGER_TICKS;
    }

    /**
     * The handler at the hose's far end: a docked nozzle's docked handler, an undocked nozzle's
     * suction handler, a linked far end's sink, or null with no strand.
     */
    @Nullable
    private IFluidHandler heldSink() {
        HoseStrand strand = getAttachedStrand();
        if (strand == null) return null;
        HoseNozzleBlockEntity nozzle = resolveNozzle(strand);
        if (nozzle == null) return farLinkSink(strand);
        return nozzle.isDocked() ? nozzle.dockedFluidHandler() : nozzle.suctionHandler();
    }

    /**
     * Whether the source feeding this winch's input side is fed by {@code sink} — i.e. a transfer
     * would loop back into itself.
     */
    private boolean loopsBack(@Nullable IFluidHandler sink) {
        return level != null && sourceProbe.feeds(level, getBlockPos(), fluidInputSide(), sink);
    }

    /**
     * The winch's fluid face ({@link #getHoseFluidHandler}). Fill forwards into the far end while
     * pressure reaches it; drain pulls from the far end while suction reaches it.
     * <p>
     * Capacity and validity report the current far-end sink's, falling back to {@link #flowRate}.
     */
    private class PassThrough implements IFluidHandler {
        @Override
        public int getTanks() {
            return 1;
        }
        @Override
        public FluidStack getFluidInTank(int tank) {
            return flowFluid;
        }
        @Override
        public int getTankCapacity(int tank) {
            IFluidHandler sink = heldSink();
            // With no far end, the tank reports the flow rate as its capacity and accepts any
            // fluid.
            return sink != null ? sink.getTankCapacity(0) : flowRate;
        }
        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            IFluidHandler sink = heldSink();
            return sink == null || sink.isFluidValid(0, stack);
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            // Fill is gated on pressureReaches from the last server tick, not re-probed per call.
            // Empty resources are refused.
            if (!pressureReaches || resource.isEmpty()) {
                logFillRefused("pressure", resource);
                return 0;
            }
            HoseStrand strand = getAttachedStrand();
            if (strand == null) {
                logFillRefused("no strand", resource);
                return 0;
            }
            HoseNozzleBlockEntity nozzle = resolveNozzle(strand);
            IFluidHandler sink = nozzle == null ? farLinkSink(strand) : null;
            // For a nozzle the loop check uses its docked handler even when the nozzle is
            // undocked; otherwise it uses the link sink.
            if (loopsBack(nozzle != null ? nozzle.dockedFluidHandler() : sink)) return 0;
            int moved = nozzle != null
                ? nozzle.receive(resource, sprayStrength, action)
                : sink == null
                    ? 0
                    : sink.fill(resource, action);
            if (moved <= 0)
                logFillRefused(nozzle != null ? "nozzle took 0, spray=" + sprayStrength : "no sink", resource);
            // Simulated transfers return the same amount but never mark the visible flow.
            if (moved > 0 && action.execute()) {
                noteFlow(resource, false);
            }
            return moved;
        }
        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            // Drain needs suction reach and a sink that does not feed this winch's own source.
            IFluidHandler sink = suctionReaches ? heldSink() : null;
            if (sink == null || loopsBack(sink)) return FluidStack.EMPTY;
            FluidStack out = sink.drain(resource, action);
            if (!out.isEmpty() && action.execute()) {
                noteFlow(out, true);
            }
            return out;
        }
        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            IFluidHandler sink = suctionReaches ? heldSink() : null;
            if (sink == null || loopsBack(sink)) return FluidStack.EMPTY;
            // Cap at the flow rate.
            FluidStack out = sink.drain(Math.min(maxDrain, flowRate), action);
            if (!out.isEmpty() && action.execute()) {
                noteFlow(out, true);
            }
            return out;
        }
    }

    /**
     * Diagnostic hook for refused fills, throttled to once per second on the server; logs nothing at present.
     */
    private void logFillRefused(String why, FluidStack resource) {
        if (level == null || level.isClientSide || level.getGameTime() % 20 != 0) return;
    }

    // ---- taut rope undocks ----

    /**
     * Undocks the nozzle once the rope is stretched past {@link #UNDOCK_STRETCH}, or, while free-spinning,
     * once the payout reaches {@link #FREE_SPIN_UNDOCK_PAYOUT} with the rope at least at rest length.
     * Gated by {@link HoseNozzleBlockEntity#canUndock}.
     */
    private void tryTensionUndock(HoseStrand strand) {
        HoseNozzleBlockEntity nozzle = resolveNozzle(strand);
        // Every fifth game tick a docked nozzle emits a trace line, whether or not it is about to
        // undock.
        if (nozzle != null && nozzle.isDocked() && level.getGameTime() % 5 == 0) {
            HoseRopeManager dbg = HoseRopeManager.get(level);
            HoseRope dbgRope = dbg == null ? null : dbg.get(strand.id);
            LoconauticsConstants.TRACE.info(
                "[undockdbg] winch tension canUndock={} stretch={} freeSpin={} payout={} ext={}",
                nozzle.canUndock(),
                dbgRope == null ? "norope" : dbgRope.getStretchRatio(),
                isFreeSpin(),
                smoothedPayout,
                dbgRope == null ? "norope" : dbgRope.getCurrentExtension());
        }
        if (nozzle == null || !nozzle.canUndock()) return;
        HoseRopeManager mgr = HoseRopeManager.get(level);
        HoseRope rope = mgr == null ? null : mgr.get(strand.id);
        if (rope == null) return;
        double stretch = rope.getStretchRatio();
        // While free-spinning, a payout of at least 0.5 undocks as soon as the rope is at rest
        // length or longer, even without the 3% stretch.
        boolean tear = isFreeSpin() && smoothedPayout >= FREE_SPIN_UNDOCK_PAYOUT && stretch >= 1.0;
        if (stretch >= UNDOCK_STRETCH || tear) {
            nozzle.undock(level.getGameTime());
        }
    }

    @Nullable
    private BlockEntity farEnd(HoseStrand strand) {
        return strand.nozzleLocalPos == null || !(level instanceof ServerLevel sl)
            ? null
            : StrandEndpoints.blockEntity(
                sl, SubLevelContainer.getContainer(sl), strand.nozzleSubLevelId, strand.nozzleLocalPos);
    }

    /** The far end's link sink, or null if there is no far block entity. */
    @Nullable
    private IFluidHandler farLinkSink(HoseStrand strand) {
        BlockEntity far = farEnd(strand);
        return far == null ? null : HoseLinks.sinkFromWinchEnd(far);
    }

    /**
     * The strand's far-end nozzle, if its sub-level is a loaded server sub-level holding a
     * {@link HoseNozzleBlockEntity} at the strand's local position; else null.
     */
    @Nullable
    private HoseNozzleBlockEntity resolveNozzle(HoseStrand strand) {
        if (strand.nozzleSubLevelId == null || strand.nozzleLocalPos == null) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        SubLevel sub = container.getSubLevel(strand.nozzleSubLevelId);
        if (!(sub instanceof ServerSubLevel ssub)) return null;
        return ssub.getLevel().getBlockEntity(strand.nozzleLocalPos) instanceof HoseNozzleBlockEntity nozzle
            ? nozzle
            : null;
    }

    /** The fluid input face — the block's FACING, or UP if it has none. */
    public Direction fluidInputSide() {
        BlockState st = getBlockState();
        return st.hasProperty(BlockStateProperties.FACING)
            ? st.getValue(BlockStateProperties.FACING)
            : Direction.UP;
    }

    /** The winch's fluid face; {@link #passThrough} gates both directions. */
    @Override
    public IFluidHandler getHoseFluidHandler() {
        return passThrough;
    }

    // ---- free-spin stress propagation ----

    /** The winch free-spins while its POWERED state is set. */
    private boolean isFreeSpin() {
        // Blocks without the POWERED property never free-spin.
        return getBlockState().hasProperty(HoseWinchBlock.POWERED) && getBlockState().getValue(HoseWinchBlock.POWERED);
    }

    /** The propagated free-spin speed. */
    @Override
    public float getGeneratedSpeed() {
        // The generated speed is the applied free-spin speed, not the smoothed one.
        return appliedRpm;
    }

    /**
     * Stress capacity ∝ 1/|appliedRpm| (256 SU at 1 RPM), 0 when not spinning.
     */
    @Override
    public float calculateAddedStressCapacity() {
        // Zero RPM yields zero capacity rather than dividing by zero. For example, 16 RPM provides
        // 256 / 16 = 16 SU and 1 RPM provides 256 SU.
        lastCapacityProvided = appliedRpm == 0 ? 0f : FREE_SPIN_CAPACITY / Math.abs(appliedRpm);
        return lastCapacityProvided;
    }

    /** Free-fall payout normalized to 0..1: how far the rope's current extension exceeds its desired one. */
    private double freeSpinPayout(HoseRope rope) {
        // Desired extension is the extension goal plus one per point beyond the two endpoints. For
        // example, goal 4 with 6 points gives 8. An excess of 0.021 gives (0.021 - 0.001) × 30 =
        // 0.6, and any excess of about 0.034 or more saturates at 1.
        double desired = rope.getExtension() + (rope.getPoints().size() - 2);
        double excess = rope.getCurrentExtension() - desired;
        return excess > FREE_SPIN_SLACK ? Math.min(1.0, (excess - FREE_SPIN_SLACK) * FREE_SPIN_GAIN) : 0.0;
    }

    /**
     * The grab-hold payout: how far the longest held grab line (winch to each grabber's goal, in world
     * space) reaches past the rope's current extension, scaled by {@link #FREE_SPIN_GRAB_GAIN} and
     * clamped to 1. A slack hold pays nothing.
     */
    private double grabPayout(HoseRope rope, @Nullable HoseNozzleBlockEntity nozzle) {
        if (nozzle == null || !(level instanceof ServerLevel sl)) return 0.0;
        Vector3d anchor = winchWorld();
        double overshoot = 0.0;
        for (var e : nozzle.grabbers().entrySet()) {
            Player p = sl.getPlayerByUUID(e.getKey());
            if (p == null) continue;
            // Grabbers whose player is not on this server level are skipped, and the longest line
            // decides.
            double grabLength = anchor.distance(e.getValue().goalFor(p));
            overshoot = Math.max(overshoot, grabLength - rope.getCurrentExtension());
        }
        // A grab line 2 blocks past the current extension already saturates at 1, since the gain
        // is 0.5. Overshoots up to 0.001 pay nothing.
        return overshoot > 0.001 ? Math.min(1.0, overshoot * FREE_SPIN_GRAB_GAIN) : 0.0;
    }

    /**
     * Ease the free-spin speed toward its target and propagate it into the kinetic network,
     * re-synchronising only on a start/stop or a meaningful change.
     */
    private void syncFreeSpin() {
        freeSpinRpm = net.minecraft.util.Mth.lerp(FREE_SPIN_LERP, freeSpinRpm, freeSpinTarget);
        // below 1 RPM the axle actually stops
        if (freeSpinRpm < 1f) freeSpinRpm = 0f;
        // starting or stopping applies immediately; other changes only past FREE_SPIN_APPLY_STEP
        boolean armed = (freeSpinRpm == 0f) != (appliedRpm == 0f);
        // Each apply calls updateGeneratedRotation, which re-propagates network-wide. Small drifts
        // below FREE_SPIN_APPLY_STEP are therefore held back, and applies are paced by
        // FREE_SPIN_APPLY_TICKS, which currently allows one per tick.
        if ((armed || Math.abs(freeSpinRpm - appliedRpm) >= FREE_SPIN_APPLY_STEP)
            && level.getGameTime() - lastRpmApply >= FREE_SPIN_APPLY_TICKS) {
            appliedRpm = freeSpinRpm;
            lastRpmApply = level.getGameTime();
            updateGeneratedRotation();
        }
    }

    /**
     * The reel speed from the kinetic speed, in blocks per tick, clamped to ±0.49.
     */
    private double getMovementSpeed(HoseStrand strand) {
        // The reel speed is the converted linear kinetic speed times the strand tier's multiplier.
        // It is clamped so a single tick never reels half a block or more.
        double speed = convertToLinear(getSpeed()) * strand.type.reelTierSpeedMultiplier();
        return Math.max(-0.49, Math.min(0.49, speed));
    }

    /**
     * Drive this strand's physics rope: create or restore it if missing, reel it, register it with the
     * physics system once loadable, and copy its state back into the strand.
     */
    private void driveRope(HoseStrand strand) {
        HoseRopeManager mgr = HoseRopeManager.get(level);
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        if (mgr == null || system == null) return;

        HoseRope rope = mgr.get(strand.id);
        // A missing rope is restored from the stored path when there are at least two points.
        // Otherwise it is built straight from winch to nozzle, with a length of at least 0.5.
        if (rope == null) {
            UUID winchSub = winchSubLevelId();
            if (strand.points != null && strand.points.size() >= 2) {
                rope = HoseRope.restore(
                    strand.id,
                    strand.type,
                    winchSub,
                    getBlockPos(),
                    strand.nozzleSubLevelId,
                    strand.nozzleLocalPos,
                    strand.points,
                    strand.extensionGoal);
            } else {
                rope = HoseRope.build(
                    strand.id,
                    strand.type,
                    winchSub,
                    getBlockPos(),
                    winchWorld(),
                    strand.nozzleSubLevelId,
                    strand.nozzleLocalPos,
                    nozzleWorld(strand),
                    Math.max(0.5, strand.currentLength));
            }
            mgr.add(rope);
        }

        // The pose is refreshed before reeling so the reel works from the current endpoint
        // positions.
        if (rope.isActive()) {
            rope.updatePose();
            RopePullTrace.ends(rope, (ServerLevel) level);
        }

        // A free-spinning winch that is turned by the network rather than by its own payout
        // is driven externally and reels by kinetic speed instead.
        boolean externalDrive = isFreeSpin() && appliedRpm == 0f && getSpeed() != 0f;
        boolean freeSpinning = isFreeSpin() && !externalDrive;

        // Gravity or a player holding the nozzle drives the payout, scaled by redstone signal strength.
        double pull = freeSpinning ? Math.max(freeSpinPayout(rope), grabPayout(rope, resolveNozzle(strand)))
                * level.getBestNeighborSignal(getBlockPos()) / 15.0 : 0.0;
        // Half of the gap to the new pull closes each tick. For example, 0 moving toward 1 passes
        // 0.5, 0.75 and 0.875.
        smoothedPayout = net.minecraft.util.Mth.lerp(FREE_SPIN_PAYOUT_SMOOTH, smoothedPayout, pull);
        if (smoothedPayout < 0.002) smoothedPayout = 0.0; // settle to an exact stop
        // The smoothed payout maps to the propagated RPM, capped by the configured maximum.
        int maxRpm = AllConfigs.server().kinetics.maxRotationSpeed.get();
        // Payout maps to RPM as payout / tier multiplier × 512. With multiplier 1, a payout of 0.5
        // gives 256 RPM, capped by the server's maximum rotation speed. The target is never
        // negative.
        freeSpinTarget = net.minecraft.util.Mth.clamp(
            (float) (smoothedPayout / strand.type.reelTierSpeedMultiplier() * 32.0 * 16.0), 0f, maxRpm);

        // Free-spin reels at the smoothed payout, otherwise at the kinetic speed.
        double reelSpeed = freeSpinning ? smoothedPayout : getMovementSpeed(strand);
        // A taut rope between endpoints on the same body is not reeled further in that direction.
        if (reelSpeed < 0 && rope.getStretchRatio() > TAUT_STRETCH && sharesBody(winchSubLevelId(), strand.nozzleSubLevelId))
            reelSpeed = 0;
        // Train-to-train links keep TRAIN_SLACK of slack past the desired extension.
        boolean trainToTrain = linksTwoTrains(winchSubLevelId(), strand.nozzleSubLevelId);
        // Train-to-train ropes are force-free, and the reel speed is raised to at least min(1,
        // need), where need is the current extension plus TRAIN_SLACK minus the desired extension.
        // For example, desired 10 and current 10 give need 0.75, so the rope pays out at 0.75 per
        // tick until the slack is there. This raised speed can exceed the ±0.49 kinetic clamp.
        rope.setForceFree(trainToTrain);
        if (trainToTrain) {
            double desired = rope.getExtension() + (rope.getPoints().size() - 2);
            double need = rope.getCurrentExtension() + TRAIN_SLACK - desired;
            if (need > 0) {
                reelSpeed = Math.max(reelSpeed, Math.min(1.0, need));
            }
        }

        if (rope.isActive()) {
            int pointsBefore = rope.getPoints().size();
            rope.reel(reelSpeed, winchWorld());
            // Only kinetically driven reel ticks are traced.
            if (!freeSpinning && getSpeed() != 0f) logReel(rope, strand, reelSpeed, pointsBefore);
        }

        // bring an inactive rope up once its attachments are loaded and the ticket manager would keep it loaded
        if (!rope.isActive() && rope.areAttachmentsLoaded((ServerLevel) level) && system.getTicketManager().wouldBeLoaded(level, rope))
            system.addObject(rope);

        if (rope.isActive()) {
            // Length is capped at the tier's maximum plus one block, and the strand mirrors the
            // live path and goal so it can be restored later.
            strand.currentLength =
                (float) Math.min(rope.getCurrentExtension(), strand.type.maxLength() + 1.0);
            strand.points = RopeGeometry.copyPoints(rope.getPoints());
            strand.extensionGoal = rope.getExtension();
        }
    }

    /**
     * Whether the strand links two different sub-levels that are both registered trains.
     */
    private static boolean linksTwoTrains(@Nullable UUID winchSub, @Nullable UUID nozzleSub) {
        // Both ends must be distinct sub-levels, each a registered train.
        return winchSub != null
            && nozzleSub != null
            && !winchSub.equals(nozzleSub)
            && SableTrainRegistry.bySubLevel(winchSub) != null
            && SableTrainRegistry.bySubLevel(nozzleSub) != null;
    }

    /** True when both endpoints are the same sub-level or connected in the same train consist. */
    private boolean sharesBody(@Nullable UUID winchSub, @Nullable UUID nozzleSub) {
        if (winchSub == null || nozzleSub == null || !(level instanceof ServerLevel sl)) return false;
        return winchSub.equals(nozzleSub) || TrainConsist.connectedSubLevels(sl, winchSub).contains(nozzleSub);
    }

    /**
     * Diagnostic: one trace line per kinetically driven reel tick — speed, reel speed, point count
     * before→after, extension goal/desired/current, stretch, first and longest segment lengths,
     * the nozzle's per-tick travel, and the rope's joint/active state.
     */
    private void logReel(HoseRope rope, HoseStrand strand, double reelSpeed, int pointsBefore) {
        ObjectList<Vector3d> pts = rope.getPoints();
        double maxSeg = 0;
        for (int i = 0; i < pts.size() - 1; i++)
            maxSeg = Math.max(maxSeg, pts.get(i).distance(pts.get(i + 1)));
        double first = pts.size() > 1 ? pts.get(0).distance(pts.get(1)) : 0;
        Vec3 np = resolveNozzlePoint(strand);
        // The step is 0 on the first log or when the nozzle point is unknown.
        double nozzStep = np == null || lastNozzleLog == null ? 0 : np.distanceTo(lastNozzleLog);
        lastNozzleLog = np;
        LoconauticsConstants.TRACE.info(
            "[winchreel] t={} speed={} reel={} pts={}->{} goal={} desired={} cur={} stretch={} first={} maxSeg={} nozzleStep={} joint={} active={}",
            level.getGameTime(), getSpeed(), reelSpeed, pointsBefore, pts.size(), rope.getExtension(),
            rope.getDesiredExtension(), rope.getCurrentExtension(), rope.getStretchRatio(), first, maxSeg,
            nozzStep, rope.hasJoint(), rope.isActive());
    }

    /** Project a point out of any containing sub-level into world space. */
    private Vector3d projectOut(double x, double y, double z) {
        Vec3 w = Sable.HELPER.projectOutOfSubLevel(level, new Vec3(x, y, z));
        return new Vector3d(w.x, w.y, w.z);
    }

    private Vector3d winchWorld() {
        // the block's center, projected to world space
        Vec3 anchor = hoseAnchor();
        return projectOut(anchor.x, anchor.y, anchor.z);
    }

    /** This winch's owning sub-level, or null in the free world. */
    @Nullable
    private UUID winchSubLevelId() {
        Vec3 anchor = hoseAnchor();
        SubLevel container = Sable.HELPER.getContaining(level, anchor);
        return container != null ? container.getUniqueId() : null;
    }

    /** The block's centre in this level's frame — the anchor {@link #winchWorld} projects. */
    private Vec3 hoseAnchor() {
        return Vec3.atCenterOf(getBlockPos());
    }

    /**
     * The distance from this winch's world-projected anchor to {@code farWorld}, which must be a
     * world-space point.
     */
    public double spanTo(Vec3 farWorld) {
        Vec3 anchor = hoseAnchor();
        Vector3d world = projectOut(anchor.x, anchor.y, anchor.z);
        return world.distance(farWorld.x, farWorld.y, farWorld.z);
    }

    private Vector3d nozzleWorld(HoseStrand strand) {
        Vec3 p = resolveNozzlePoint(strand);
        // If the nozzle point cannot be resolved, the winch itself stands in, which gives a
        // zero-length initial span.
        return p != null ? new Vector3d(p.x, p.y, p.z) : winchWorld();
    }

    // ---- synced state ----

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Only client packets carry this state; saved data comes from super alone.
        if (clientPacket) {
            tag.putFloat("Throw", throwStrength);
            tag.putFloat("Reach", reach);
            tag.putBoolean("Reversed", flowReversed);
            tag.put("FlowFluid", flowFluid.saveOptional(registries));
            HoseStrand strand = getAttachedStrand();
            tag.putBoolean("HasStrand", strand != null);
            if (strand != null) {
                tag.putFloat("Length", strand.currentLength);
                tag.putUUID("StrandId", strand.id);
                // ship the far-end addressing so a client can resolve the nozzle
                if (resolveNozzle(strand) != null) {
                    tag.putUUID("NozzleSub", strand.nozzleSubLevelId);
                    tag.putLong("NozzleLocal", strand.nozzleLocalPos.asLong());
                }
            }
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) {
            clientThrow = tag.getFloat("Throw");
            clientReach = tag.getFloat("Reach");
            clientReversed = tag.getBoolean("Reversed");
            clientFluid =
                tag.contains("FlowFluid") ? FluidStack.parseOptional(registries, tag.getCompound("FlowFluid")) : FluidStack.EMPTY;
            clientHasStrand = tag.getBoolean("HasStrand");
            clientLength = tag.getFloat("Length");
            clientStrandId = tag.hasUUID("StrandId") ? tag.getUUID("StrandId") : null;
            clientNozzleSub = tag.hasUUID("NozzleSub") ? tag.getUUID("NozzleSub") : null;
            clientNozzleLocal = tag.contains("NozzleLocal") ? BlockPos.of(tag.getLong("NozzleLocal")) : null;
            // ponder rope path, floats packed bit-exact as ints
            if (tag.contains("PonderPts")) {
                int[] packed = tag.getIntArray("PonderPts");
                float[] fl = new float[packed.length];
                for (int i = 0; i < packed.length; i++) fl[i] = Float.intBitsToFloat(packed[i]);
                ponderPtsIncoming = fl; // the tick() shift promotes this into the prev→curr buffer
            }
            // This check runs after parsing, so a strandless packet clears all buffers even if it
            // carried points.
            if (!clientHasStrand) {
                ponderPtsPrev = null;
                ponderPtsCurr = null;
                ponderPtsIncoming = null;
            }
        } else {
            // On a non-client read, the generator is flagged to re-establish its kinetic source.
            reActivateSource = true;
        }
    }

    // ---- client getters ----

    /** Interpolated coil angle in radians. */
    public float coilAngleRadians(float partialTicks) {
        // Interpolation happens in degrees before conversion; the shared wrap keeps prev and curr
        // adjacent.
        return net.minecraft.util.Mth.lerp(partialTicks, coilAnglePrev, coilAngle) * net.minecraft.util.Mth.DEG_TO_RAD;
    }

    public boolean clientHasStrand() {
        return clientHasStrand;
    }

    public float clientThrow() {
        return clientThrow;
    }

    public boolean clientHasFluid() {
        return !clientFluid.isEmpty();
    }

    public boolean clientReversed() {
        return clientReversed;
    }

    /** The synced fluid reach, in blocks. */
    public float clientReach() {
        return clientReach;
    }

    /** The fluid wave phase, frame-smoothed. */
    public float wavePhase(float partialTicks) {
        return wavePhase + wavePhaseRate * partialTicks;
    }

    /** The eased fill value chasing the synced reach, frame-smoothed. */
    public float clientFill(float partialTicks) {
        return clientFill.getValue(partialTicks);
    }

    /** The synced strand length. */
    public float clientLength() {
        return clientLength;
    }

    @Nullable
    public UUID clientStrandId() {
        return clientStrandId;
    }

    @Nullable
    public UUID clientNozzleSub() {
        return clientNozzleSub;
    }

    @Nullable
    public BlockPos clientNozzleLocal() {
        return clientNozzleLocal;
    }

    /**
     * Ponder rope path, frame-lerped between the two most recent samples and offset by
     * {@link #getBlockPos()}; null if fewer than two points were published.
     */
    @Nullable
    public java.util.List<Vec3> ponderRopePoints(float partialTicks) {
        float[] curr = ponderPtsCurr;
        // Fewer than six floats means fewer than two points, so there is no path to draw.
        if (curr == null || curr.length < 6) return null;
        // A prev sample with a different point count is not lerped against; curr is used for both.
        float[] prev = (ponderPtsPrev != null && ponderPtsPrev.length == curr.length) ? ponderPtsPrev : curr;
        BlockPos base = getBlockPos();
        java.util.List<Vec3> out = new java.util.ArrayList<>(curr.length / 3);
        // A trailing partial triple is ignored.
        for (int i = 0; i + 2 < curr.length; i += 3) {
            out.add(new Vec3(
                base.getX() + net.minecraft.util.Mth.lerp(partialTicks, prev[i], curr[i]),
                base.getY() + net.minecraft.util.Mth.lerp(partialTicks, prev[i + 1], curr[i + 1]),
                base.getZ() + net.minecraft.util.Mth.lerp(partialTicks, prev[i + 2], curr[i + 2])));
        }
        return out;
    }

    // ---- far-end auto-detach ----

    /**
     * The far end has really disappeared: its sub-level was removed, or it is loaded but holds
     * no {@link StrandHolder}. An unloaded far end does not count as gone.
     */
    private boolean isNozzleGone(HoseStrand strand) {
        if (strand.nozzleLocalPos == null || !(level instanceof ServerLevel sl)) return false;
        SubLevelContainer container = SubLevelContainer.getContainer(sl);
        // A removed sub-level counts as gone immediately. An unloaded far end never does. A loaded
        // one counts only if it no longer holds a StrandHolder.
        if (RemovedSubLevels.contains(strand.nozzleSubLevelId)) return true;
        return StrandEndpoints.isLoaded(sl, container, strand.nozzleSubLevelId, strand.nozzleLocalPos)
            && !(farEnd(strand) instanceof StrandHolder);
    }

    private void snapAt(HoseStrand strand, boolean farEnd) {
        snapAt(strand, farEnd, null);
    }

    /** {@code receiver} non-null puts the hose item into that player's inventory (dropping it if full); null snaps it into the world along the rope. */
    private void snapAt(
            HoseStrand strand,
            boolean farEnd,
            @Nullable ServerPlayer receiver) {
        if (!(level instanceof ServerLevel sl)) return;
        HoseRopeManager ropes = HoseRopeManager.get(level);
        HoseRope rope = ropes == null ? null : ropes.get(strand.id);
        // The points are copied here because the rope is removed later in this method.
        List<Vector3d> pts = rope != null
                ? java.util.List.copyOf(rope.getPoints())
                : strand.points; // the live rope, or the strand's stored geometry
        // The snap point is taken from the end of the path opposite the far flag.
        Vector3d at = StrandSnap.endOf(pts, !farEnd);
        if (at == null) {
            // fall back to the far endpoint if known, else here
            Vec3 fb = farEnd ? resolveNozzlePoint(strand) : null;
            fb = fb != null ? fb : Vec3.atCenterOf(getBlockPos());
            at = new Vector3d(fb.x, fb.y, fb.z);
        }
        ItemStack welded = new ItemStack(LoconauticsRegistries.HOSE.get());
        // A full inventory drops the item at the player instead.
        if (receiver == null) StrandSnap.snap(sl, welded, pts, at);
        else if (!receiver.getInventory().add(welded)) receiver.drop(welded, false);
        // Teardown order: the nozzle is notified, the strand leaves the manager, the rope is
        // removed and clients are told, and finally this winch clears its own attachment and coil
        // state.
        HoseNozzleBlockEntity nozzle = resolveNozzle(strand);
        if (nozzle != null) nozzle.onStrandDetached();
        HoseStrandManager mgr = HoseStrandManager.get(level);
        if (mgr != null) mgr.remove(strand.id);
        removeRope(strand.id);
        onStrandDetached(); // clear the attached strand and the coil state
    }

    /**
     * Remove a strand's physics rope and tell clients in the dimension its points are gone.
     */
    private void removeRope(UUID id) {
        if (!(level instanceof ServerLevel sl)) return;
        HoseRopeManager ropes = HoseRopeManager.get(sl);
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(sl);
        if (ropes != null && system != null) {
            ropes.remove(system, id);
        }
        // Removal is broadcast to every player in the dimension, not only to those tracking this
        // block.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(
            sl,
                StrandPointsPacket.removal(com.rallarel.loconautics.common.strand.StrandKind.WINCH_HOSE, id));
    }

    /**
     * On unload, save an active rope's geometry into the strand and remove the rope.
     */
    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (!(level instanceof ServerLevel sl)) return;
        if (isPortalTwin()) return;
        HoseStrand strand = getAttachedStrand();
        HoseRopeManager ropes = HoseRopeManager.get(sl);
        HoseRope rope = strand == null || ropes == null ? null : ropes.get(strand.id);
        if (rope == null) return;

        // Only an active rope's geometry is saved. An inactive rope leaves the strand's stored
        // points as they were. Either way the rope is removed, and driveRope restores it from the
        // strand on the next tick.
        if (rope.isActive()) {
            rope.updatePose();
            strand.points = RopeGeometry.copyPoints(rope.getPoints());
            strand.extensionGoal = rope.getExtension();
            HoseStrandManager mgr = HoseStrandManager.get(sl);
            if (mgr != null) mgr.touch();
        }
        removeRope(strand.id);
    }

    @Nullable
    private Vec3 resolveNozzlePoint(HoseStrand strand) {
        if (strand.nozzleLocalPos == null || !(level instanceof ServerLevel sl)) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(sl);
        Vector3d p =
            StrandEndpoints.worldPoint(sl, container, strand.nozzleSubLevelId, strand.nozzleLocalPos);
        return p == null ? null : new Vec3(p.x, p.y, p.z);
    }

    // ---- HoseStrandHolder ----

    @Override
    public Vec3 getAttachmentPoint() {
        // the block's center
        return hoseAnchor();
    }

    @Override
    public boolean canAttachStrand() {
        // Before addBehaviours has run there is no holder, and nothing can attach.
        return holder != null && holder.isFree();
    }

    @Override
    public void onStrandAttached(HoseStrand strand) {
        holder.setAttachedStrandId(strand.id);
        setHasCoil(true);
        setChanged();
        sendData();
    }

    @Override
    public void onStrandDetached() {
        // Detaching is a no-op when nothing is attached, so repeated detaches are harmless.
        if (holder == null || holder.getAttachedStrandId() == null) return;
        holder.setAttachedStrandId(null);
        setHasCoil(false);
        setChanged();
        sendData();
    }

    private void setHasCoil(boolean hasCoil) {
        if (level == null || level.isClientSide) return;
        BlockState st = level.getBlockState(getBlockPos());
        // The block is rewritten only on a real change. Flag 3 updates neighbours and notifies
        // clients.
        if (st.getBlock() instanceof HoseWinchBlock && st.getValue(HoseWinchBlock.HAS_COIL) != hasCoil) {
            level.setBlock(getBlockPos(), st.setValue(HoseWinchBlock.HAS_COIL, hasCoil), 3);
        }
    }

    @Nullable
    @Override
    public HoseStrand getAttachedStrand() {
        return holder == null ? null : holder.getAttachedStrand();
    }
}
