package com.rallarel.loconautics.content.hose.nozzle;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.dock.IDockable;
import com.rallarel.loconautics.common.grab.GrabConstraint;
import com.rallarel.loconautics.common.grab.GrabbableActor;
import com.rallarel.loconautics.common.strand.StrandAnchors;
import com.rallarel.loconautics.common.strand.StrandAttachments;
import com.rallarel.loconautics.content.hatch.NozzleDockService;
import com.rallarel.loconautics.content.hose.HoseHolderBehaviour;
import com.rallarel.loconautics.content.hose.HoseStrand;
import com.rallarel.loconautics.content.hose.HoseStrandHolder;
import com.rallarel.loconautics.content.hose.flow.PressuredSink;
import com.rallarel.loconautics.content.hose.link.HoseLinkEndpoint;
import com.rallarel.loconautics.content.hose.rope.HoseRope;
import com.rallarel.loconautics.content.hose.rope.HoseRopeManager;
import com.rallarel.loconautics.content.hose.spray.HoseSprayOptions;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntity;
import com.rallarel.loconautics.content.hose.spray.interaction.HoseSprayInteractions;
import com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRope;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import com.rallarel.loconautics.trainphysics.fx.ParticleWorldLock;
import com.simibubi.create.content.fluids.hosePulley.HosePulleyFluidHandler;
import com.simibubi.create.content.fluids.transfer.FluidDrainingBehaviour;
import com.simibubi.create.content.fluids.transfer.FluidFillingBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.fluid.SmartFluidTank;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Hose Nozzle: the free end of a hose. It can be grabbed and dragged, docked onto a
 * {@link IDockable} target, sprays fluid it receives from a hose link, and draws fluid
 * pulley-style via {@link HosePulleyFluidHandler} while undocked.
 */
public class HoseNozzleBlockEntity extends SmartBlockEntity implements HoseStrandHolder, HoseLinkEndpoint,
        BlockEntitySubLevelActor, GrabbableActor {

    /** Physics ticks a fresh dock must hold before it may be undocked. */
    private static final int UNDOCK_SAFETY_TICKS = 50;

    /** Ticks after an undock before it may re-dock, so it doesn't instantly snap back. */
    private static final int REDOCK_COOLDOWN_TICKS = 10;

    /** Most fluid (mB) taken per fill from a hose link while undocked. */
    private static final int LINK_SPRAY_FLOW = 16;

    /** Ticks a link fill keeps the spray going after the last delivery. */
    private static final int LINK_FLOW_LINGER_TICKS = 3;

    /** Spray strength used for link fills that don't carry a strength of their own. */
    private static final float LINK_SPRAY_STRENGTH = 0.5f;

    /** Capacity (mB) of the nozzle's own suction buffer. */
    private static final int SUCTION_TANK_CAPACITY = 1500;

    /** Squared distance within which the last suction root is still reused. */
    private static final double SUCTION_ROOT_SLACK_SQ = 4.0;

    /** Height above the nozzle's floor at which the suction probe samples for fluid. */
    private static final double SUCTION_BOTTOM_INSET = 0.0625;

    /** Probe heights (up from the floor) tried in order by the float trace. */
    private static final double[] TRACE_PROBE_INSETS = {
            0.0625, -0.1, -0.25, -0.5, -1.0, -1.5
    };

    /** Hose strand attachment slot. */
    private HoseHolderBehaviour holder;

    /** Create's draining / filling behaviours, used by the pulley-style suction handler. */
    private FluidDrainingBehaviour drainer;
    private FluidFillingBehaviour filler;

    /** The end's own buffer (see {@link #SUCTION_TANK_CAPACITY}). */
    private final SmartFluidTank suctionTank = new SmartFluidTank(SUCTION_TANK_CAPACITY,
            s -> setChanged());

    /** Pulley-style fluid handler over {@link #suctionTank}, drawing from {@link #suctionRoot()}
     *  while undocked. */
    private final IFluidHandler suctionHandler;

    /** Fluid position the suction last drew from; reused while it stays wet and close. */
    @Nullable
    private BlockPos suctionRoot;

    /** Players currently dragging this nozzle. */
    private final Map<UUID, GrabConstraint> grabbers = new HashMap<>();

    /** Docked target — non-null while docked. */
    @Nullable
    private IDockable dockedTarget;
    /** The {@link SubLevel} the docked target is aboard, or null for a world target. */
    @Nullable
    private UUID hatchSubLevelId;
    /** Dock anchor point, local to the hatch's sub-level if it has one. */
    private final Vector3d dockPoint = new Vector3d();
    /** Orientation requested by the dock target. */
    private final Vector3d dockPointUnused = null;
    private final Quaterniond dockOrientation = new Quaterniond();

    /**
     * Nozzle-vs-hatch relative pose captured on the first docked physics tick, in the
     * nozzle's frame. {@link #maintainDockConstraint} blends the constraint from this pose
     * to the dock target so the nozzle eases into place instead of snapping.
     */
    private final Vector3d dockInitialRelPos = new Vector3d();
    private final Quaterniond dockInitialRelOrient = new Quaterniond();
    /** Relative orientation the dock constraint blends toward. */
    private final Quaterniond dockTargetOrient = new Quaterniond();
    private boolean dockCaptured;
    private double dockLerp;
    /** Per-physics-tick blend step toward the docked pose. */
    private static final double DOCK_LERP_STEP = 0.04;

    /** The FixedConstraint holding it at the hatch while docked. */
    @Nullable
    private PhysicsConstraintHandle dockConstraint;
    /** Physics ticks left before undocking is allowed. Set to {@link #UNDOCK_SAFETY_TICKS}
     *  on dock and decremented in {@link #sable$physicsTick}. */
    private int undockSafety;
    /** Game time from which the nozzle may dock again, set on undock. */
    private long redockReadyTick;
    /** Handlebar fold eases (0 extended .. 1 folded) so powering / grabbing reads smoothly. */
    private static final float HANDLEBAR_FOLD_STEP = 0.125f;
    /** A grabbed nozzle folds its bars partway. */
    private static final float HANDLEBAR_GRAB_FOLD = 0.4f;
    /** Last synced grabbed flag, so {@code sendData} only fires when the grab starts or ends. */
    private boolean lastSyncedGrabbed;
    /** Client-side grabbed flag, replicated via the sync tag — drives the handlebar fold. */
    private boolean clientGrabbed;
    private float handlebarFold;
    private float lastHandlebarFold;

    // --- Link spray -------------------------------------------------------------------
    // A hose link fills the nozzle, and while undocked the nozzle sprays it out its end.

    /** Fluid handler exposed to hose links. */
    private final IFluidHandler linkSinkHandler = new LinkSink();
    /** Fluid last received from a link (one unit) — what it sprays. */
    private FluidStack linkFluid = FluidStack.EMPTY;
    private long linkFlowTick;
    /** Strength of the last link fill. */
    private float linkStrength;
    /** True while a link fill is driving the spray. */
    private boolean linkSprayActive;
    /** Server-side spray state. */
    private FluidStack sprayFluid = FluidStack.EMPTY;
    private float sprayThrow;
    /** Last synced spray state (change detection → {@code sendData}). */
    private float lastSyncedSprayThrow = -1;
    private FluidStack lastSyncedSprayFluid = FluidStack.EMPTY;

    /** Client copy of the spray state. */
    private float clientSprayThrow;
    private FluidStack clientSprayFluid = FluidStack.EMPTY;

    /** Spawned spray droplets, discarded when the spray stops. */
    private final List<UUID> sprayEntityIds = new ArrayList<>();

    // --- Suction ----------------------------------------------------------------------

    /** Ticks the suction effect keeps showing after the last drain. */
    private static final int SUCK_LINGER_TICKS = 3;
    /** Suction particle range (blocks) at strength 0 and 1. */
    private static final double SUCK_MIN_RANGE = 0.5;
    private static final double SUCK_MAX_RANGE = 3.0;
    /** Radius around the tip where suction particles converge (blocks). */
    private static final double SUCK_TIP_RADIUS = 0.12;
    /** Fluid last drained through the nozzle (one unit). */
    private FluidStack suckFluid = FluidStack.EMPTY;
    /** Game tick of the last suction drain. */
    private long suckTick;
    /** Pull strength reported through the link. */
    private float suckPower;
    /** Last synced suction state. */
    private FluidStack lastSyncedSuckFluid = FluidStack.EMPTY;
    private float lastSyncedSuckStrength;
    /** Client mirror of the suction animation inputs. */
    private FluidStack clientSuckFluid = FluidStack.EMPTY;
    private float clientSuckStrength;

    /** Upward recoil impulse per unit mass at full spray strength. */
    private static final double RECOIL_DELTA_V = 0.5;

    /** Server ticks between spawned spray droplets. */
    private static final int SPRAY_INTERVAL_TICKS = 5;

    public HoseNozzleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        var suctionPuller = filler;
        // The last argument turns the pulley handler off whenever the nozzle is docked, and the
        // root is fetched through a supplier so it is resolved again on every use rather than
        // fixed here.
        suctionHandler = new HosePulleyFluidHandler(suctionTank, suctionPuller, drainer,
                this::suctionRoot, () -> !isDocked());
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // The hose slot is kept in a field because strand attach, detach and the rope trace all
        // read it directly.
        holder = new HoseHolderBehaviour(this, false);
        behaviours.add(holder);
        // The steel cable slot is fetched later by its behaviour type and is not kept in a field.
        behaviours.add(new SteelCableHolderBehaviour(this, strandCapacity()));
        drainer = new FluidDrainingBehaviour(this);
        filler = new FluidFillingBehaviour(this);
        behaviours.add(drainer);
        behaviours.add(filler);
    }

    // --- Pulley-style drawing ---------------------------------------------------------

    /** A fluid found under the nozzle, with the sub-level it lies in (null for the world). */
    private record FluidHit(@Nullable SubLevel sub, BlockPos pos) {}

    /** Fluid under the nozzle, probed at {@link #SUCTION_BOTTOM_INSET}. */
    @Nullable
    private FluidHit fluidHit() {
        // Uses the same probe height as the first entry of the float trace, so both find fluid at
        // the same spot.
        return fluidHit(SUCTION_BOTTOM_INSET);
    }

    /**
     * Fluid at the given height above the nozzle's floor (negative = below it), looked up in
     * the world and in sub-levels. Null when there's no fluid there.
     */
    @Nullable
    private FluidHit fluidHit(double inset) {
        // Probe from the nozzle block itself, not its strand attachment anchor.
        BlockPos lp = getBlockPos();
        // A null result means the nozzle sits in the world rather than aboard a sub-level, and the
        // lookup is told so.
        SubLevel own = Sable.HELPER.getContaining(level, lp);
        // Samples the column centre at the given height above the block floor; for example, an
        // inset of -0.5 probes half a block below the floor.
        var p = new net.minecraft.world.phys.Vec3(lp.getX() + 0.5, lp.getY() + inset,
                lp.getZ() + 0.5);
        return Sable.HELPER.runIncludingSubLevels(level, p, own == null, own,
                (s, q) -> level.getFluidState(q).isEmpty()
                        ? null : new FluidHit(s, q));
    }

    /**
     * The position the suction draws from. The last root is kept while it is still wet and
     * within {@link #SUCTION_ROOT_SLACK_SQ} of the current hit, so small movement doesn't
     * move the source; otherwise it re-resolves onto the current hit.
     */
    private BlockPos suctionRoot() {
        FluidHit hit = fluidHit();
        // With no fluid under the nozzle, it keeps the last root, or falls back to its own block
        // if none was ever found.
        if (hit == null) return suctionRoot != null ? suctionRoot : getBlockPos();
        // The stored root is kept only while it still holds fluid and lies within 2 blocks of the
        // current hit, since the slack of 4.0 is a squared distance.
        if (suctionRoot != null && !level.getFluidState(suctionRoot).isEmpty()
                && suctionRoot.distSqr(hit.pos()) <= SUCTION_ROOT_SLACK_SQ) {
            return suctionRoot;
        }
        // A dry or distant root is replaced by the current hit, so the source follows the nozzle
        // once it moves far enough.
        suctionRoot = hit.pos();
        return suctionRoot;
    }

    /** Pulley-style suction over {@link #suctionTank}. Null while docked, on the client, and
     *  while no fluid is under the nozzle. */
    @Nullable
    public IFluidHandler suctionHandler() {
        // Suction exists only on the server and only while undocked; docked nozzles drain through
        // the dock target instead.
        if (isDocked() || level == null || level.isClientSide) return null;
        return fluidHit() == null ? null : suctionHandler;
    }

    @Override
    public void tick() {
        super.tick();
        // The server handles state and sync, and the client only eases the handlebars and emits
        // particles from the synced copies.
        if (level instanceof ServerLevel) {
            tickGrabSync();
            tickLinkSpray(level.getGameTime());
            tickSuction(level.getGameTime());
        } else if (level != null && level.isClientSide) {
            tickHandlebars();
            SubLevel containing = Sable.HELPER.getContaining(level, getBlockPos());
            // Spray particles need a client sub-level for its render pose, while suction particles
            // also work for a nozzle standing in the world.
            if (containing instanceof ClientSubLevel sub) emitSprayClient(sub);
            emitSuctionClient(containing instanceof ClientSubLevel cs ? cs : null);
        }
    }

    private void tickHandlebars() {
        lastHandlebarFold = handlebarFold;
        // Powered takes priority over grabbed. Powered is set from the dock state on each physics
        // tick, so a docked nozzle folds fully.
        float target = getBlockState().getValue(HoseNozzleBlock.POWERED) ? 1f
                : clientGrabbed ? HANDLEBAR_GRAB_FOLD : 0f;
        float step = HANDLEBAR_FOLD_STEP;
        // Clamping the target to within one step of the current value limits the move to 0.125 per
        // tick, so a full fold from 0 to 1 takes 8 ticks.
        handlebarFold = net.minecraft.util.Mth.clamp(target, handlebarFold - step,
                handlebarFold + step);
    }

    /** Syncs the grabbed flag to clients when the grab starts or ends. */
    private void tickGrabSync() {
        boolean grabbed = !grabbers.isEmpty();
        // The check fires on edges only, so a grab held for many ticks costs a single packet at
        // its start and another at its end.
        if (grabbed != lastSyncedGrabbed) {
            lastSyncedGrabbed = grabbed;
            sendData();
        }
    }

    /** 0..1 handlebar fold, interpolated per frame and smoothstepped. */
    public float getHandlebarFold(float partialTicks) {
        float t = net.minecraft.util.Mth.lerp(partialTicks, lastHandlebarFold, handlebarFold);
        // Smoothstep eases both ends of the fold; for example, a blended 0.25 becomes 0.15625 and
        // 0.5 stays 0.5.
        return t * t * (3f - 2f * t);
    }

    /** Pull strength (0..1) for the suction visual, reported through the link. */
    public void setSuckPower(float power) {
        this.suckPower = power;
    }

    /** Server: syncs which fluid is being sucked and how hard, only when it changes. */
    private void tickSuction(long gameTime) {
        // A drain keeps the effect alive for SUCK_LINGER_TICKS afterwards, so a drain at tick 100
        // still shows at tick 103 and lapses at tick 104.
        boolean sucking = !isDocked() && !suckFluid.isEmpty()
                && gameTime - suckTick <= SUCK_LINGER_TICKS;
        FluidStack shown = sucking ? suckFluid : FluidStack.EMPTY;
        // The 0.15 floor keeps a very weak pull visible instead of syncing as zero strength.
        float strength = sucking ? Math.max(suckPower, 0.15f) : 0f;
        // Strength changes of 0.05 or less do not resync, which avoids a packet every tick for
        // small jitter.
        if (!FluidStack.isSameFluidSameComponents(shown, lastSyncedSuckFluid)
                || Math.abs(strength - lastSyncedSuckStrength) > 0.05f) {
            lastSyncedSuckFluid = shown.copy();
            lastSyncedSuckStrength = strength;
            // The stale fluid is cleared only when the stop is actually synced, so the next drain
            // starts from an empty record.
            if (!sucking) suckFluid = FluidStack.EMPTY;
            sendData();
        }
    }

    /**
     * Server: drives the spray from link fills while they keep arriving, and stops it once
     * {@link #LINK_FLOW_LINGER_TICKS} pass without one.
     */
    private void tickLinkSpray(long gameTime) {
        // The link-fill timestamp acts as a heartbeat: a fill at tick 100 keeps the spray running
        // through tick 103.
        boolean flowing = !isDocked() && !linkFluid.isEmpty()
                && gameTime - linkFlowTick <= LINK_FLOW_LINGER_TICKS;
        if (flowing) {
            linkSprayActive = true;
            driveSprayServer(linkFluid, linkStrength, true);
        } else if (linkSprayActive) {
            linkSprayActive = false;
            linkFluid = FluidStack.EMPTY;
            driveSprayServer(FluidStack.EMPTY, 0, false);
        }
    }

    // --- Link sink (HoseLinkEndpoint) -------------------------------------------------

    @Override
    public IFluidHandler linkSink() {
        return linkSinkHandler;
    }

    /**
     * Fluid arriving through the link: passed into the dock target while docked, otherwise
     * up to {@link #LINK_SPRAY_FLOW} mB is accepted and sprayed out.
     */
    public int receive(FluidStack resource, float strength, IFluidHandler.FluidAction action) {
        // Empty offers are refused before the dock check, so a docked target never sees them.
        if (resource.isEmpty()) return 0;
        if (isDocked()) {
            IFluidHandler docked = dockedFluidHandler();
            // While docked, the pressure is ignored and the fill, simulated or executed, goes
            // entirely to the dock target.
            return docked == null ? 0 : docked.fill(resource, action);
        }
        if (strength <= 0f) return 0;
        // Undocked, each fill is capped; for example, 100 mB offered yields 16 mB accepted. The
        // accepted amount is not stored anywhere.
        int moved = Math.min(resource.getAmount(), LINK_SPRAY_FLOW);
        // Only an executed fill records the fluid and timestamp, so simulations never start the
        // spray.
        if (moved > 0 && action.execute() && level != null) {
            // A single unit is kept because only the fluid type and its components matter for the
            // spray.
            linkFluid = resource.copyWithAmount(1);
            linkStrength = strength;
            linkFlowTick = level.getGameTime();
        }
        return moved;
    }

    /**
     * The link-facing handler: tanks reflect the docked target, fills go to
     * {@link #receive}, and drains come from the docked target or, when undocked, the
     * suction handler.
     */
    private final class LinkSink implements PressuredSink {
        /**
         * A single virtual tank is reported, which mirrors the dock target's first tank when
         * docked.
         */
        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tank) {
            IFluidHandler dh = dockedFluidHandler();
            return dh == null ? FluidStack.EMPTY : dh.getFluidInTank(0);
        }
        @Override public int getTankCapacity(int tank) {
            IFluidHandler dh = dockedFluidHandler();
            // Undocked, the capacity reported is the per-fill spray cap, since the nozzle itself
            // holds nothing from the link.
            return dh == null ? LINK_SPRAY_FLOW
                    : dh.getTankCapacity(0);
        }
        @Override public boolean isFluidValid(int tank, FluidStack stack) {
            IFluidHandler dh = dockedFluidHandler();
            // Undocked, any fluid is accepted, because it is sprayed rather than stored.
            return dh == null || dh.isFluidValid(0, stack);
        }
        @Override public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            // Callers that give no pressure get LINK_SPRAY_STRENGTH, which is above zero, so a
            // plain fill still sprays.
            return fill(resource, LINK_SPRAY_STRENGTH, action);
        }
        @Override public int fill(FluidStack resource, float pressure,
                                  IFluidHandler.FluidAction action) {
            return receive(resource, pressure, action);
        }
        @Override public void pull(float pressure) {
            setSuckPower(pressure);
        }
        @Override @Nullable public IFluidHandler endTank() { return dockedFluidHandler(); }
        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            IFluidHandler src = drainSource();
            return src == null ? FluidStack.EMPTY : noteSuction(src.drain(resource, action), action);
        }
        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            IFluidHandler src = drainSource();
            return src == null ? FluidStack.EMPTY : noteSuction(src.drain(maxDrain, action), action);
        }
        /** A real (executed) drain while undocked arms the suction effect. */
        private FluidStack noteSuction(FluidStack drained, IFluidHandler.FluidAction action) {
            // Simulated drains, empty drains and docked drains do not arm the suction effect.
            if (!drained.isEmpty() && action.execute() && !isDocked() && level != null) {
                suckFluid = drained.copyWithAmount(1);
                suckTick = level.getGameTime();
            }
            return drained;
        }
        /** Dock tank when docked, suction handler otherwise. */
        @Nullable
        private IFluidHandler drainSource() {
            IFluidHandler dh = dockedFluidHandler();
            // The docked target takes priority; when undocked this may still be null if no fluid
            // lies under the nozzle.
            return dh != null ? dh : suctionHandler();
        }
    }

    // --- Grabbing and docking ---------------------------------------------------------

    @Override
    public void updateGrab(UUID player, float dist, boolean rotate,
                           org.joml.Quaterniondc rotation) {
        // This repeats the canGrab check, so a grab arriving after docking is ignored instead of
        // recreating a constraint.
        if (isDocked()) return;                // docked nozzles don't take grabs
        GrabConstraint c = grabbers.get(player);
        // There is one constraint per player. A repeat update only changes its scroll distance, so
        // the constraint is not rebuilt each tick.
        if (c == null) grabbers.put(player, c = new GrabConstraint(player, dist));
        else c.setScrollDistance(dist);
        c.setRotation(rotate, rotation);
    }

    @Override
    public boolean canGrab() {
        return !isDocked();
    }

    @Override
    public Map<UUID, GrabConstraint> grabbers() {
        return grabbers;
    }

    public boolean isDocked() {
        return dockedTarget != null;
    }

    /** The docked target's fluid handler, looked up on each call. */
    @Nullable
    public IFluidHandler dockedFluidHandler() {
        return dockedTarget == null ? null : dockedTarget.getDockedFluidHandler();
    }

    /** The hatch's {@link SubLevel} id while docked (null for a world-anchored dock). */
    @Nullable
    public UUID dockHatchSubLevelId() {
        return hatchSubLevelId;
    }

    /** True once undocking is permitted — the safety lock has elapsed. */
    public boolean canUndock() {
        // This is never true while undocked, so undock() and forceUndock() do nothing on a free
        // nozzle.
        return isDocked() && undockSafety <= 0;
    }

    /** False until {@link #REDOCK_COOLDOWN_TICKS} have passed since the last undock. */
    public boolean canRedock(long gameTime) {
        // The check is inclusive; an undock at tick 100 allows re-docking from tick 110.
        return gameTime >= redockReadyTick;
    }

    /** Dock to a target. Sets the safety lock; the FixedConstraint is created on the next
     *  server physics tick (see {@link #sable$physicsTick}). */
    public void dock(IDockable target, @Nullable SubLevel targetSub, net.minecraft.world.phys.Vec3 point, Quaterniondc orientation) {
        // Docking an already docked nozzle is ignored, so a second target cannot replace the
        // first.
        if (isDocked()) return;
        // Grabs are dropped first because a docked nozzle must not be pulled by player constraints
        // while the dock holds it.
        clearGrabs();
        dockedTarget = target;
        hatchSubLevelId = targetSub == null ? null : targetSub.getUniqueId();
        dockPoint.set(point.x, point.y, point.z);
        dockOrientation.set(orientation);
        // The relative pose must be captured again, or the blend would start from the previous
        // dock's pose.
        dockCaptured = false; // re-capture the relative pose on the next server physics tick
        undockSafety = UNDOCK_SAFETY_TICKS;
        if (level != null) NozzleDockSounds.docked(level, worldPosition);
        setChanged();
    }

    /** Releases the dock immediately, bypassing the safety lock. */
    public void forceUndock() {
        // Zeroing the lock lets canUndock pass, but only while a target is actually set.
        undockSafety = 0;
        undock(level == null ? 0L : level.getGameTime());
    }

    /** Release the dock — only permitted past the safety lock. Starts the re-dock cooldown. */
    public void undock(long gameTime) {
        if (!canUndock()) return;
        // The constraint is removed before the target is cleared so the physics body is never held
        // to a target that is gone.
        releaseDockConstraint();
        if (dockedTarget != null) {
            dockedTarget.onUndocked();
            dockedTarget = null;
        }
        hatchSubLevelId = null;
        if (level != null) NozzleDockSounds.undocked(level, worldPosition);
        // This starts the cooldown that canRedock checks.
        redockReadyTick = gameTime + REDOCK_COOLDOWN_TICKS;
        setChanged();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Undoing the registration done on every physics tick keeps the dock service from holding
        // a removed nozzle.
        NozzleDockService.unregister(this);
    }

    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (!(subLevel.getLevel() instanceof ServerLevel server)) return;
        // Registration is repeated on every server physics tick, and is undone only in
        // invalidate().
        NozzleDockService.register(this);
        // The dock target vanished: release immediately.
        if (dockedTarget != null && !dockedTarget.isDockPresent()) forceUndock();
        // This runs after the possible forced undock, so the powered state matches this tick's
        // dock state.
        setPowered(subLevel, isDocked());

        traceFloat(subLevel, handle);

        if (isDocked()) {
            // The lock counts physics ticks, not game ticks, so its wall-clock length follows the
            // physics rate.
            if (undockSafety > 0) undockSafety--;
            maintainDockConstraint(subLevel);
            return; // docked: held by the constraint, no recoil or grab drag
        }

        applySprayRecoil(subLevel, handle);

        driveGrabs(subLevel, server);
    }

    /** Debug log, once per 20 ticks: the nozzle's motion and mass, the fluid column under it,
     *  and the state of its ropes. */
    private void traceFloat(ServerSubLevel subLevel, RigidBodyHandle handle) {
        // This throttles the trace to one log line every 20 game ticks.
        if (subLevel.getLevel().getGameTime() % 20L != 0) return;
        if (handle == null || !handle.isValid()) return;
        // First probe height that finds fluid.
        FluidHit hit = null;
        double probeInset = 0;
        // Heights are tried from the floor downward, so the reported probe is the shallowest one
        // that reaches fluid.
        for (double inset : TRACE_PROBE_INSETS) {
            hit = fluidHit(inset);
            if (hit != null) { probeInset = inset; break; }
        }
        MassData md = subLevel.getMassTracker();
        Vector3d vel = handle.getLinearVelocity(new Vector3d());
        String column = "none";
        if (hit != null) {
            // Water column: walk up from the hit to the top of the stack, down to the floor.
            BlockPos top = hit.pos;
            while (!level.getFluidState(top.above()).isEmpty()) top = top.above();
            BlockPos bottom = hit.pos;
            while (!level.getFluidState(bottom.below()).isEmpty()) bottom = bottom.below();
            // The surface is the top fluid block's Y plus its fluid height; for example, Y 63 with
            // height 0.875 gives 63.875.
            double surfaceLocal = top.getY() + level.getFluidState(top).getHeight(level, top);
            // Surface into world space via the hit sub-level's logical pose.
            Vector3d surface = new Vector3d(top.getX() + 0.5, surfaceLocal, top.getZ() + 0.5);
            if (hit.sub != null) hit.sub.logicalPose().transformPosition(surface);
            // Nozzle bottom into the same world space.
            BlockPos lp = getBlockPos();
            // Both heights are put into world space so that gap, meaning nozzle bottom minus
            // surface, is positive while the nozzle rides above the water.
            double bottomWorldY = subLevel.logicalPose()
                    .transformPosition(new Vector3d(lp.getX() + 0.5, lp.getY(), lp.getZ() + 0.5)).y;
            // Depth counts fluid blocks inclusively; a top of 64 and bottom of 62 gives 3.
            column = "probe=" + probeInset + " depth=" + (top.getY() - bottom.getY() + 1)
                    + " floor=" + level.getBlockState(bottom.below())
                    + " surfaceWorldY=" + surface.y
                    + " bottomWorldY=" + bottomWorldY
                    + " gap=" + (bottomWorldY - surface.y);
        }
        LoconauticsConstants.LOGGER.info(
                "[hosefloat] vy={} speed={} mass={} volume={} hitSub={} hitPos={} column=[{}] ropes=[{}] docked={}",
                vel.y, vel.length(), md == null ? null : md.getMass(),
                PhysicsBlockPropertyHelper.getVolume(getBlockState()),
                hit == null ? null : (hit.sub == null ? "world" : hit.sub.getUniqueId()),
                hit == null ? null : hit.pos, column, ropeTrace(), isDocked());
    }

    /** Rope stats for the trace: hose stretch, and each steel cable's taut state, current
     *  extension and target extension. */
    private String ropeTrace() {
        StringBuilder out = new StringBuilder();
        HoseRopeManager hoses = HoseRopeManager.get(level);
        if (holder != null && holder.getAttachedStrandId() != null && hoses != null) {
            HoseRope rope = hoses.get(holder.getAttachedStrandId());
            out.append("hose stretch=").append(rope == null ? "none" : rope.getStretchRatio()).append(' ');
        }
        SteelCableRopeManager cables = SteelCableRopeManager.get(level);
        com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour cableHolder =
                getBehaviour(com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour.TYPE);
        if (cableHolder != null && cables != null) {
            for (UUID id : cableHolder.attachedStrandIds()) {
                SteelCableRope rope = cables.get(id);
                out.append("link taut=").append(rope == null ? "none" : rope.isTaut())
                        .append(" ext=").append(rope == null ? "none" : rope.getCurrentExtension())
                        .append(" goal=").append(rope == null ? "none" : rope.getExtension()).append(' ');
            }
        }
        // This drops the trailing space left by the last appended entry.
        return out.toString().trim();
    }

    // --- Spray recoil -----------------------------------------------------------------

    /** Current spray strength for the recoil; 0 = not spraying. */
    private float sprayReaction;
    /** Game tick the spray reaction was last set — the recoil stops if not refreshed. */
    private long sprayReactionTick;

    /** Feed the spray's upward recoil. It stops once not refreshed for more than 2 ticks. */
    public void setSprayReaction(float reaction) {
        this.sprayReaction = reaction;
        // The tick is stamped here so applySprayRecoil can tell a stale reaction from a live one.
        if (level != null) sprayReactionTick = level.getGameTime();
    }

    /** Pushes the nozzle's body upward at its centre of mass while spraying. */
    private void applySprayRecoil(ServerSubLevel subLevel, RigidBodyHandle handle) {
        if (sprayReaction <= 0) return;
        if (handle == null || !handle.isValid()) return;
        // A reaction set at tick 100 still pushes at tick 102 and is zeroed at tick 103.
        if (subLevel.getLevel().getGameTime() - sprayReactionTick > 2) {
            sprayReaction = 0; // not refreshed — spraying stopped
            return;
        }
        MassData md = subLevel.getMassTracker();
        if (md == null || md.isInvalid()) return;
        Vector3dc com = md.getCenterOfMass();
        if (com == null) return;
        // Amplitude oscillates between 0.5 and 1 so the recoil pulses.
        double pulse = 0.75 + 0.25 * Math.sin(subLevel.getLevel().getGameTime() * 0.9);
        // Scaling by mass makes the upward speed change independent of weight; for example, at
        // full strength and full pulse it is 0.5 per tick at any mass.
        double impulse = md.getMass() * RECOIL_DELTA_V * sprayReaction * pulse;
        // Applying the impulse at the centre of mass adds lift without any torque.
        handle.applyImpulseAtPoint(new Vector3d(com),
                new Vector3d(0, impulse, 0));
    }

    // --- Dock constraint --------------------------------------------------------------

    private void releaseDockConstraint() {
        if (dockConstraint != null) {
            // Removing only a still-valid handle avoids touching one the physics system has
            // already dropped; the reference is cleared either way.
            if (dockConstraint.isValid()) dockConstraint.remove();
            dockConstraint = null;
        }
    }

    /**
     * Rebuilds the dock constraint each physics tick, blending from the captured relative pose
     * to the dock target until the blend completes. Drops the constraint if the hatch's
     * sub-level is gone.
     */
    private void maintainDockConstraint(ServerSubLevel subLevel) {
        if (!(SubLevelContainer.getContainer(subLevel.getLevel()) instanceof ServerSubLevelContainer container)) return;
        PhysicsPipelineBody hatchBody = null;
        if (hatchSubLevelId != null) {
            // If the hatch's sub-level is missing or removed, the constraint is released but the
            // nozzle stays docked.
            if (!(container.getSubLevel(hatchSubLevelId) instanceof PhysicsPipelineBody body) || body.isRemoved()) {
                releaseDockConstraint();
                return;
            }
            hatchBody = body;
        }
        if (!dockCaptured) {
            // The pose is captured once per dock, on the first tick that has both bodies, and this
            // also resets dockLerp to 0.
            captureDockPose(subLevel, hatchBody);
            dockCaptured = true;
        }
        // Once the blend is complete, a valid constraint is left alone; an invalidated one is
        // rebuilt at the final pose.
        if (dockLerp >= 1.0 && dockConstraint != null && dockConstraint.isValid()) return;
        // Each step adds 0.04, so reaching 1.0 takes 25 physics ticks.
        dockLerp = Math.min(1.0, dockLerp + DOCK_LERP_STEP);
        // The constraint is recreated every blend tick because its anchors and orientation are
        // fixed at creation.
        releaseDockConstraint();
        // At a blend of 0 this anchor would sit exactly where the dock point already is relative
        // to the nozzle, so the pull starts from zero and grows to the grab centre.
        Vector3d anchorB = getGrabCenter().fma(1.0 - dockLerp, dockInitialRelPos);
        // Rotation finishes in half the blend.
        double rotLerp = Math.min(1.0, dockLerp * 2.0);
        Quaterniond orient = new Quaterniond(dockInitialRelOrient).slerp(dockTargetOrient, rotLerp);
        dockConstraint = container.physicsSystem().getPipeline().addConstraint(hatchBody, subLevel,
                new FixedConstraintConfiguration(new Vector3d(dockPoint), anchorB, orient));
    }

    /** Captures the nozzle-vs-hatch relative pose the dock blend starts from. */
    private void captureDockPose(ServerSubLevel nozzleSub, @Nullable PhysicsPipelineBody hatchBody) {
        Vector3d worldA = new Vector3d(dockPoint);
        Quaterniond orientA = new Quaterniond();
        // A world target keeps the dock point as a world position and uses an identity
        // orientation.
        if (hatchBody instanceof SubLevel hatchSub) {
            hatchSub.logicalPose().transformPosition(new Vector3d(dockPoint), worldA);
            orientA.set(hatchSub.logicalPose().orientation());
        }
        Vector3d worldB = nozzleSub.logicalPose().transformPosition(getGrabCenter(), new Vector3d());
        Quaterniond orientB = new Quaterniond(nozzleSub.logicalPose().orientation());
        // The offset from the nozzle's grab centre to the dock point is stored in the nozzle's own
        // frame, to match anchorB.
        orientB.transformInverse(worldA.sub(worldB, new Vector3d()), dockInitialRelPos);
        // This is the nozzle's orientation as seen from the hatch, the same frame the constraint
        // orientation uses.
        dockInitialRelOrient.set(new Quaterniond(orientA).conjugate().mul(orientB));
        dockTargetOrient.set(dockOrientation);
        dockLerp = 0.0;
    }

    private void setPowered(ServerSubLevel subLevel, boolean powered) {
        BlockState st = subLevel.getLevel().getBlockState(getBlockPos());
        // The block is written only when the flag differs, because flag 3 notifies neighbours and
        // clients on every write.
        if (st.hasProperty(HoseNozzleBlock.POWERED) && st.getValue(HoseNozzleBlock.POWERED) != powered) {
            subLevel.getLevel().setBlock(getBlockPos(), st.setValue(HoseNozzleBlock.POWERED, powered), 3);
        }
    }

    public Iterable<SubLevel> sable$getConnectionDependencies() {
        // The nozzle declares no connection dependencies on other sub-levels.
        return List.of();
    }

    // --- Spray ------------------------------------------------------------------------

    /** Sets the server spray state, spawns or discards droplets, and syncs on change. */
    public void driveSprayServer(FluidStack fluid, float throwStrength, boolean leaking) {
        this.sprayFluid = fluid == null ? FluidStack.EMPTY : fluid;
        // When not leaking, the throw is forced to zero whatever strength is passed, which also
        // zeroes the recoil.
        this.sprayThrow = leaking ? throwStrength : 0f;
        setSprayReaction(leaking ? throwStrength : 0f);
        // Stopping the spray discards every tracked droplet at once instead of letting them run
        // out.
        if (leaking && throwStrength > 0f) manageSpray(throwStrength);
        else killSpray();
        // Small throw changes of 0.02 or less and amount changes of 50 or less do not resync; a
        // change of fluid always does.
        if (Math.abs(sprayThrow - lastSyncedSprayThrow) > 0.02f
                || Math.abs(sprayFluid.getAmount() - lastSyncedSprayFluid.getAmount()) > 50
                || !FluidStack.isSameFluidSameComponents(sprayFluid, lastSyncedSprayFluid)) {
            lastSyncedSprayThrow = sprayThrow;
            lastSyncedSprayFluid = sprayFluid.copy();
            setChanged();
            sendData();
        }
    }

    /** Spawns a droplet every {@link #SPRAY_INTERVAL_TICKS} for fluids that have a spray interaction. */
    private void manageSpray(float power) {
        if (!(level instanceof ServerLevel slevel)) return;
        // Fluids with no spray interaction still show client particles but spawn no droplet
        // entities.
        if (slevel.getGameTime() % SPRAY_INTERVAL_TICKS == 0 && HoseSprayInteractions.get(sprayFluid) != null) {
            spawnSprayDroplet(slevel, power);
        }
    }

    private void spawnSprayDroplet(ServerLevel slevel, float power) {
        BlockPos lp = getBlockPos();
        double cx = lp.getX() + 0.5;
        double cz = lp.getZ() + 0.5;
        // Both points are projected into world space, so the launch direction follows the
        // sub-level's tilt. Its length is about 0.4375 when the sub-level is not scaled.
        Vector3d o = projectOut(cx, lp.getY() - 0.0625, cz);
        Vector3d b = projectOut(cx, lp.getY() - 0.5, cz);
        Vec3 origin = new Vec3(o.x, o.y, o.z);
        Vec3 dir = new Vec3(b.x - o.x, b.y - o.y, b.z - o.z);
        // Pruning before adding keeps the list limited to live droplets between stops.
        pruneDeadDroplets(slevel);
        // Any current grabber is credited as the droplet's owner.
        UUID attacker = grabbers.keySet().stream().findFirst().orElse(null);
        sprayEntityIds.add(HoseSprayEntity.launch(slevel, origin, dir, sprayFluid, power, attacker).getUUID());
    }

    private void killSpray() {
        if (sprayEntityIds.isEmpty()) return;
        if (level instanceof ServerLevel slevel) {
            for (UUID id : sprayEntityIds) {
                // Droplets that have already despawned or changed type are skipped, and the list
                // is cleared regardless.
                if (slevel.getEntity(id) instanceof HoseSprayEntity e) e.discard();
            }
        }
        sprayEntityIds.clear();
    }

    private void pruneDeadDroplets(ServerLevel slevel) {
        sprayEntityIds.removeIf(id -> {
            Entity entity = slevel.getEntity(id);
            return !(entity instanceof HoseSprayEntity e) || !e.isAlive();
        });
    }

    /** Local position projected out of the containing sub-level into world space. */
    private Vector3d projectOut(double x, double y, double z) {
        // A nozzle standing in the world gets back the position it gave, assuming the projection
        // passes such points through.
        Vec3 w = Sable.HELPER.projectOutOfSubLevel(level, new Vec3(x, y, z));
        return new Vector3d(w.x, w.y, w.z);
    }

    /** Client: jet particles out of the nozzle tip while spraying and not powered. */
    public void emitSprayClient(ClientSubLevel sub) {
        if (level == null || !level.isClientSide || sub == null) return;
        if (clientSprayThrow <= 0f || clientSprayFluid.isEmpty()) return;
        BlockState st = getBlockState();
        if (st.hasProperty(HoseNozzleBlock.POWERED) && st.getValue(HoseNozzleBlock.POWERED)) return;
        BlockPos lp = getBlockPos();
        double cx = lp.getX() + 0.5;
        double cz = lp.getZ() + 0.5;
        double yBase = lp.getY();
        // The render pose is used instead of the logical pose so particles stay on the drawn
        // nozzle between physics ticks.
        Vector3d spawn = sub.renderPose()
                .transformPosition(new Vector3d(cx, yBase - 0.0625, cz), new Vector3d());
        Vector3d belowMore = sub.renderPose()
                .transformPosition(new Vector3d(cx, yBase - 0.5, cz), new Vector3d());
        Vector3d down = belowMore.sub(spawn, new Vector3d());
        // This guards against normalising a zero vector when both points project onto each other.
        if (down.lengthSquared() > 1e-9) down.normalize();
        emitFluidJet(spawn, down, jetColors());
    }

    /** Client: particles drawn in toward the nozzle tip while sucking. */
    private void emitSuctionClient(@Nullable ClientSubLevel sub) {
        // This reads the synced suction fluid; the server sends an empty fluid once suction stops.
        if (level == null || clientSuckFluid.isEmpty() || isDocked()) return;
        BlockPos lp = getBlockPos();
        Vector3d tip = new Vector3d(lp.getX() + 0.5, lp.getY() - 0.0625, lp.getZ() + 0.5);
        Vector3d below = new Vector3d(lp.getX() + 0.5, lp.getY() - 0.5, lp.getZ() + 0.5);
        if (sub != null) {
            sub.renderPose().transformPosition(tip);
            sub.renderPose().transformPosition(below);
        }
        Vector3d axis = below.sub(tip, new Vector3d());
        if (axis.lengthSquared() < 1e-9) return;
        axis.normalize();
        // Two directions perpendicular to the axis.
        Vector3d side = new Vector3d(axis.z, axis.x, axis.y).cross(axis);
        if (side.lengthSquared() < 1e-6) side.set(1.0, 0.0, 0.0);
        side.normalize();
        Vector3d up = new Vector3d(axis).cross(side).normalize();
        int[] colors = HoseJetColors.of(clientSuckFluid);
        double range = SUCK_MIN_RANGE + (SUCK_MAX_RANGE - SUCK_MIN_RANGE) * clientSuckStrength;
        // Stronger pulls emit more particles; strength 0.15 gives 2 per tick and strength 1 gives
        // 6.
        int count = 2 + (int) (clientSuckStrength * 4f);
        for (int i = 0; i < count; i++) {
            // Particles spawn no closer than 0.35 blocks to the tip. At strength 0.15 the range is
            // 0.875, so spawns fall between 0.35 and 0.875 blocks.
            double distance = 0.35 + level.random.nextDouble() * (range - 0.35);
            double spawnAngle = level.random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disc area instead of clustering them
            // at its centre.
            double spawnRadius = Math.sqrt(level.random.nextDouble()) * (0.15 + 0.3 * distance);
            Vector3d start = new Vector3d(tip).fma(distance, axis).fma(Math.cos(spawnAngle) * spawnRadius, side)
                    .fma(Math.sin(spawnAngle) * spawnRadius, up);
            double endAngle = level.random.nextDouble() * Math.PI * 2.0;
            double endRadius = Math.sqrt(level.random.nextDouble()) * SUCK_TIP_RADIUS;
            Vector3d end = new Vector3d(tip).fma(Math.cos(endAngle) * endRadius, side)
                    .fma(Math.sin(endAngle) * endRadius, up);
            // The velocity is the whole start-to-tip offset, so each particle is aimed at a point
            // inside SUCK_TIP_RADIUS.
            Vector3d toEnd = end.sub(start, new Vector3d());
            level.addParticle(new HoseSprayOptions(colors[level.random.nextInt(colors.length)], true),
                    start.x, start.y, start.z, toEnd.x, toEnd.y, toEnd.z);
        }
    }

    /** A narrow fast core plus a wider slow mist, both scaled by the spray strength. */
    private void emitFluidJet(Vector3d spawn, Vector3d down, int[] colors) {
        Vector3d axis = new Vector3d(down);
        Vector3d side = new Vector3d(axis.z, axis.x, axis.y).cross(axis);
        if (side.lengthSquared() < 1e-6) side.set(1.0, 0.0, 0.0);
        side.normalize();
        Vector3d up = new Vector3d(axis).cross(side).normalize();
        float t = Mth.clamp(clientSprayThrow, 0f, 1f);
        // At full throw the core speed is 0.6, jittered by a factor between 0.85 and 1.15.
        double coreSpeed = 0.3 + 0.3 * t;
        // At t = 1 this gives 5 core and 5 mist particles per tick; at t = 0.5 it gives 3 core and
        // 2 mist.
        int coreCount = 1 + (int) (t * 4f);
        int mistCount = (int) (t * 5f);
        for (int i = 0; i < coreCount; i++) {
            double spread = 0.04;
            Vector3d v = new Vector3d(axis).mul(coreSpeed * (0.85 + level.random.nextFloat() * 0.3))
                    .fma((level.random.nextFloat() - 0.5) * spread, side)
                    .fma((level.random.nextFloat() - 0.5) * spread, up);
            ParticleWorldLock.addParticle(level, sprayOption(colors), spawn.x, spawn.y, spawn.z, v.x, v.y, v.z);
        }
        for (int i = 0; i < mistCount; i++) {
            double spread = 0.14;
            double mistSpeed = 0.06 + level.random.nextFloat() * 0.08;
            Vector3d v = new Vector3d(axis).mul(mistSpeed)
                    .fma((level.random.nextFloat() - 0.5) * spread, side)
                    .fma((level.random.nextFloat() - 0.5) * spread, up);
            ParticleWorldLock.addParticle(level, sprayOption(colors), spawn.x, spawn.y, spawn.z, v.x, v.y, v.z);
        }
    }

    private HoseSprayOptions sprayOption(int[] colors) {
        return new HoseSprayOptions(colors[level.random.nextInt(colors.length)]);
    }

    private int[] jetColors() {
        return HoseJetColors.of(clientSprayFluid);
    }

    // --- Persistence and sync ---------------------------------------------------------

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The suction buffer is saved in both disk and client tags; the remaining entries are
        // visual state for clients only.
        tag.put("SuctionTank", suctionTank.writeToNBT(registries, new CompoundTag()));
        if (clientPacket) {
            tag.putFloat("SprayThrow", sprayThrow);
            // The last synced flag is sent rather than the live grabber map, so clients see the
            // same edges that triggered the sync.
            tag.putBoolean("Grabbed", lastSyncedGrabbed);
            tag.put("SprayFluid", sprayFluid.saveOptional(registries));
            tag.put("SuckFluid", lastSyncedSuckFluid.saveOptional(registries));
            tag.putFloat("SuckStrength", lastSyncedSuckStrength);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        suctionTank.readFromNBT(registries, tag.getCompound("SuctionTank"));
        if (clientPacket) {
            clientSprayThrow = tag.getFloat("SprayThrow");
            clientGrabbed = tag.getBoolean("Grabbed");
            // A missing key reads as empty, so a tag lacking the fluid clears the client copy.
            clientSprayFluid = tag.contains("SprayFluid")
                    ? FluidStack.parseOptional(registries, tag.getCompound("SprayFluid")) : FluidStack.EMPTY;
            clientSuckFluid = tag.contains("SuckFluid")
                    ? FluidStack.parseOptional(registries, tag.getCompound("SuckFluid")) : FluidStack.EMPTY;
            clientSuckStrength = tag.getFloat("SuckStrength");
        }
    }

    // --- HoseStrandHolder -------------------------------------------------------------

    @Override
    public Vec3 getAttachmentPoint() {
        return StrandAnchors.hoseNozzle(getBlockPos());
    }

    @Override
    public boolean canAttachStrand() {
        // A new strand is allowed only while the hose slot is free and the steel cable slot is
        // also reported free.
        return holder != null && holder.isFree() && StrandAttachments.isFree(this, SteelCableHolderBehaviour.TYPE);
    }

    @Override
    public void onStrandAttached(HoseStrand strand) {
        // This assumes addBehaviours has already run, which is the only place holder is assigned.
        holder.setAttachedStrandId(strand.id);
        setChanged();
    }

    @Override
    public void onStrandDetached() {
        if (holder != null && holder.getAttachedStrandId() != null) {
            holder.setAttachedStrandId(null);
            setChanged();
        }
    }

    @Override
    @Nullable
    public HoseStrand getAttachedStrand() {
        return holder == null ? null : holder.getAttachedStrand();
    }
}
