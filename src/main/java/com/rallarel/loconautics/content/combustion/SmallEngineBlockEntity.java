/*
 * Runs one small combustion engine that joins neighbours into a row and drives a Create kinetic
 * network. Each server tick the engine finds its row head and members through EngineRow. It
 * combines panel and redstone signals, burns fuel from its own tank or a row-mate's, and publishes
 * a fuel pool snapshot (amount, rate per tick, stamp) that readers extrapolate between syncs. The
 * head counts running members and generates rotation at the slowest running engine's rpm, with
 * stress capacity scaled by that count, and every 10 ticks it evens out fuel between tanks. On the
 * client, clientTick eases a shown spin toward the target, advances the piston phase and drives
 * sounds and smoke, while the tail engine of a row can take a docked hose nozzle.
 */
package com.rallarel.loconautics.content.combustion;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.common.dock.DockPolling;
import com.rallarel.loconautics.common.dock.HorizontalDockPoint;
import com.rallarel.loconautics.common.dock.IDockable;
import com.rallarel.loconautics.common.grab.GrabbableActor;
import com.rallarel.loconautics.compat.heat.PropulsionEngineHeat;
import com.rallarel.loconautics.content.controls.panel.PanelDriveBus;
import com.rallarel.loconautics.content.hatch.NozzleDockService;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.foundation.smoke.SmokeEmitter;
import com.rallarel.loconautics.foundation.smoke.SmokeOptions;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3f;

public class SmallEngineBlockEntity extends GeneratingKineticBlockEntity implements IDockable {

    /**
     * Client smoke tuning: a puff attempt is made every SMOKE_INTERVAL ticks, the chance rises
     * with throttle but never falls below MIN_SMOKE_SHARE, and puff count and scale grow with
     * throttle up to MAX_SMOKE_PUFFS and full size.
     */
    private static final double SMOKE_SPREAD = 0.25D;
    private static final int SMOKE_INTERVAL = 4;
    private static final float MIN_SMOKE_SHARE = 0.12F;
    private static final int MAX_SMOKE_PUFFS = 4;
    private static final float MIN_SMOKE_SCALE = 0.55F;

    /**
     * MIN_SHARE keeps lastShare above zero, because clientTick divides by it. SPIN_UP and
     * SPIN_DOWN are the most shownSpin may change per tick, so 0 to 1 takes about 72 ticks and 1
     * to 0 takes 100 ticks.
     */
    private static final float MIN_SHARE = 0.001F;
    private static final float SPIN_UP = 0.014F;
    private static final float SPIN_DOWN = 0.01F;

    /**
     * LEVEL_INTERVAL and LEVEL_STEP set how often the head evens out tanks and the most it moves
     * per pass. SHOWN_STEP is the least drift that forces a pool re-anchor. BURNS_FOR_SLACK is how
     * many ticks a new burn-time estimate may differ before it replaces the stored one.
     */
    private static final int LEVEL_INTERVAL = 10;
    private static final int LEVEL_STEP = 100;
    private static final int NETWORK_INTERVAL = 10;
    private static final int SHOWN_STEP = 5;
    private static final int BURNS_FOR_SLACK = 40;

    /**
     * The key is appended to the goggle translation key and the color styles that line, and
     * getStatus picks a value in a fixed precedence.
     */
    public enum Status {
        RUNNING("running", ChatFormatting.GREEN),
        NO_FUEL("no_fuel", ChatFormatting.RED),
        SWITCHED_OFF("switched_off", ChatFormatting.GOLD),
        ROW_FULL("row_full", ChatFormatting.RED),
        IDLE("idle", ChatFormatting.GRAY);

        private final String key;
        private final ChatFormatting color;

        Status(String key, ChatFormatting color) {
            this.key = key;
            this.color = color;
        }
    }

    /**
     * The tank holds up to TANK_CAPACITY and accepts only what CombustionFuel::accepts allows. Any
     * change marks the block dirty and syncs it, so tank edits reach clients without extra calls.
     */
    private final FluidTank tank;
    /**
     * Three views of the same row fuel that differ only in drain rights: none for inlet, own tank
     * only for anySide, the whole row for dockPort.
     */
    private final IFluidHandler inlet;
    private final IFluidHandler anySide;
    private final IFluidHandler dockPort;

    /**
     * Set while a hose nozzle is docked on this engine. pollDock clears both fields when the
     * nozzle goes away.
     */
    private boolean docked;
    @Nullable
    private HoseNozzleBlockEntity dockedNozzle;

    /**
     * Recomputed on every server tick. Before the first tick or a sync, the engine acts as its own
     * head, which matches how read() handles a missing tag.
     */
    private boolean head = true;
    private boolean refused;
    private boolean running;
    /**
     * Combined drive level, clamped to 0..15.
     */
    private int controlSignal;
    private float ownRpm;
    /**
     * Fractional fuel owed between ticks, so that burn rates below one unit per tick still drain
     * whole units.
     */
    private float burnCarry;
    /**
     * Empty string means no recognised fuel.
     */
    private String fuelKey = "";

    /**
     * Pool snapshot: poolAmount was correct at poolStamp and falls by poolRate per tick after it.
     * burnsUntil is the game tick at which the stored fuel runs out, or -1 when nothing burns.
     */
    private int poolAmount;
    private int poolCapacity = 1000;
    private long burnsUntil = -1L;

    private float poolRate;
    private long poolStamp;
    /**
     * Extra fuel found around the row by FuelNetwork, refreshed every NETWORK_INTERVAL ticks and
     * added into the burn-time estimate.
     */
    private FuelNetwork.Reading networkReading = FuelNetwork.Reading.NONE;

    /**
     * Stays null unless the heat compat is loaded.
     */
    @Nullable
    private BlockEntityBehaviour heat;

    /**
     * Only kept up to date on the head, where they feed speed and stress capacity. A former head
     * zeroes them.
     */
    private int activeEngines;
    private float rowRpm;

    @Nullable
    private SmokeEmitter smoke;
    /**
     * Radians, kept within one turn. The previous value allows render-time interpolation.
     */
    private float pistonPhase;
    private float pistonPhasePrev;

    /**
     * Client display state: the eased spin share, the displayed rpm, and the last running rpm and
     * share held while the engine winds down.
     */
    private float shownSpin;
    private boolean spinStarted;
    private boolean spinLoggedRunning;
    private float shownRpm;
    private float lastRpm;
    private float lastShare = 1F;

    public SmallEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super((BlockEntityType) type, pos, state);
        // Overriding onContentsChanged means every fill or drain, including row-mates draining
        // this tank, persists and syncs this engine.
        tank = new FluidTank(SmallEngineTuning.TANK_CAPACITY, CombustionFuel::accepts) {
            @Override
            protected void onContentsChanged() {
                setChanged();
                sendData();
            }
        };
        inlet = new FuelInlet(this, FuelInlet.Drain.NONE);
        anySide = new FuelInlet(this, FuelInlet.Drain.OWN);
        dockPort = new FuelInlet(this, FuelInlet.Drain.ROW);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // Without the heat compat no behaviour is added, heat stays null, and tick skips heat
        // output.
        if (!PropulsionEngineHeat.loaded()) {
            return;
        }
        heat = PropulsionEngineHeat.create(this);
        behaviours.add(heat);
    }

    public FluidTank getTank() {
        return tank;
    }

    @Nullable
    public IFluidHandler fluidHandler(@Nullable Direction side) {
        if (side == null) {
            return anySide;
        }
        return side == Direction.DOWN ? inlet : null;
    }

    public boolean isHead() {
        return head;
    }

    public boolean isRunning() {
        return running;
    }

    public int getControlSignal() {
        return controlSignal;
    }

    /**
     * Extrapolates the synced snapshot, so clients see fuel fall smoothly between re-anchors. For
     * example, 800 at stamp with rate 0.5 reads 780 forty ticks later. The result is clamped to
     * 0..poolCapacity, and a stamp ahead of the clock counts as zero elapsed.
     */
    public int getFuelAmount() {
        if (level == null || poolRate <= 0F) {
            return poolAmount;
        }
        float left = poolAmount - poolRate * Math.max(0L, level.getGameTime() - poolStamp);
        return Mth.clamp(Math.round(left), 0, poolCapacity);
    }

    public int getFuelCapacity() {
        return poolCapacity;
    }

    public float getOutputRpm() {
        // The head reports the combined row speed. Other members report only their own target rpm.
        return head ? rowRpm : ownRpm;
    }

    public float getOutputSu() {
        // Only the head reports stress units, as SU_PER_RPM times running engines times row rpm.
        return head ? SmallEngineTuning.SU_PER_RPM * activeEngines * rowRpm : 0F;
    }

    public int getBurnsForSeconds() {
        // Converts the stored out-of-fuel tick into whole seconds at 20 ticks per second, never
        // below 0. Returns -1 when no estimate exists.
        if (burnsUntil < 0 || level == null) {
            return -1;
        }
        return (int) Math.max(0L, (burnsUntil - level.getGameTime()) / 20L);
    }

    public Status getStatus() {
        // Running wins over everything else. A refused engine shows row-full even when it is
        // switched off or empty.
        if (running) {
            return Status.RUNNING;
        }
        if (refused) {
            return Status.ROW_FULL;
        }
        if (SmallEngineTuning.isOff(controlSignal)) {
            return Status.SWITCHED_OFF;
        }
        if (poolAmount <= 0) {
            return Status.NO_FUEL;
        }
        return Status.IDLE;
    }

    @Nullable
    public static SmallEngineBlockEntity resolve(@Nullable Level level, BlockPos bound) {
        if (level == null || !level.isLoaded(bound)) {
            return null;
        }
        BlockEntity at = level.getBlockEntity(bound);
        if (at instanceof SmallEngineBlockEntity engine) {
            return engine;
        }
        if (at != null) {
            return null;
        }
        BlockPos survivor = EngineRow.survivorNear(level, bound);
        return survivor != null && level.getBlockEntity(survivor) instanceof SmallEngineBlockEntity survivorEngine
                ? survivorEngine : null;
    }

    public void driveFromPanel(int signal) {
        // Only the server records drive. The value goes to the row head's position, so any
        // member's panel drives the whole row.
        if (level == null || level.isClientSide) {
            return;
        }
        Direction facing = getBlockState().getValue(SmallEngineBlock.HORIZONTAL_FACING);
        BlockPos owner = EngineRow.headOf(level, worldPosition, facing);
        PanelDriveBus.report(level, owner, Mth.clamp(signal, 0, 15));
    }

    public void handOverFuel() {
        // Spreads this engine's fuel to linked neighbours up to three blocks each way along the
        // facing axis, so at most six engines. Walking stops at the first unlinked step.
        if (level == null) {
            return;
        }
        Direction facing = getBlockState().getValue(SmallEngineBlock.HORIZONTAL_FACING);
        List<SmallEngineBlockEntity> survivors = new ArrayList<>(6);
        for (Direction side : new Direction[]{facing, facing.getOpposite()}) {
            BlockPos at = worldPosition;
            BlockState from = getBlockState();
            for (int i = 0; i < 3; i++) {
                if (!EngineRow.linked(level, at, from, facing, side)) {
                    break;
                }
                at = at.relative(side);
                from = level.getBlockState(at);
                if (level.getBlockEntity(at) instanceof SmallEngineBlockEntity near) {
                    survivors.add(near);
                }
            }
        }
        // The total starts from this tank and adds each non-empty neighbour of the same fluid. Any
        // different fluid marks the set as mixed.
        FluidStack total = tank.getFluid().copy();
        boolean sameFuel = true;
        for (SmallEngineBlockEntity near : survivors) {
            FluidStack other = near.tank.getFluid();
            if (other.isEmpty()) {
                continue;
            }
            if (total.isEmpty()) {
                total = other.copy();
            } else if (FluidStack.isSameFluidSameComponents(total, other)) {
                total.grow(other.getAmount());
            } else {
                sameFuel = false;
            }
        }
        if (total.isEmpty()) {
            return;
        }
        if (sameFuel && !survivors.isEmpty()) {
            // Same fuel throughout: the total is split evenly and the remainder goes one unit each
            // to the first engines. For example, 1001 over two gives 501 and 500. Each tank is
            // overwritten with its share, capped at its capacity, so neighbours' old contents are
            // already counted in the total.
            int share = total.getAmount() / survivors.size();
            int extra = total.getAmount() - share * survivors.size();
            for (SmallEngineBlockEntity near : survivors) {
                int want = share + (extra-- > 0 ? 1 : 0);
                int kept = Math.min(want, near.tank.getCapacity());
                near.tank.setFluid(total.copyWithAmount(kept));
                near.setChanged();
                near.sendData();
            }
            return;
        }
        // Mixed fuels: only this tank's fluid is offered to each neighbour in turn, and each fill
        // accepts what fits.
        FluidStack held = tank.getFluid().copy();
        for (SmallEngineBlockEntity near : survivors) {
            held.shrink(near.tank.fill(held, IFluidHandler.FluidAction.EXECUTE));
        }
    }

    @Override
    public void remove() {
        // The server drops this position's panel drive entry. The client stops its smoke emitter
        // so no puffs outlive the block.
        if (level != null && !level.isClientSide) {
            PanelDriveBus.release(level, worldPosition);
        }
        if (level != null && level.isClientSide && smoke != null) {
            smoke.stop();
            smoke = null;
        }
        super.remove();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) {
            return;
        }
        if (level.isClientSide) {
            clientTick();
            return;
        }

        // The row is rebuilt from the world on every tick. Engines comes from the member
        // positions, and members that are not engines are skipped.
        Direction facing = getBlockState().getValue(SmallEngineBlock.HORIZONTAL_FACING);
        BlockPos headPos = EngineRow.headOf(level, worldPosition, facing);
        List<BlockPos> members = EngineRow.membersFrom(level, headPos, facing);
        List<SmallEngineBlockEntity> engines = enginesAt(members);

        boolean nowHead = headPos.equals(worldPosition);
        // Refused means the head's row does not include this position. Such an engine burns only
        // its own tank and keeps its own pool.
        boolean nowRefused = !members.contains(worldPosition);
        int nowSignal = rowSignal(members, headPos);
        FluidTank source = nowRefused ? tank : fuelSource(engines);
        CombustionFuel fuel = CombustionFuel.of(source.getFluid());

        // Burning happens here, so running is true only if the signal is on and this tick's fuel
        // demand was fully met.
        boolean nowRunning = !nowRefused && burn(fuel, nowSignal, source, engines);
        float nowRpm = nowRunning ? fuel.topRpm() * SmallEngineTuning.speedFraction(nowSignal) : 0F;

        int nowPool = 0;
        int nowCapacity = tank.getCapacity();
        // A row pool sums every member tank and has capacity members times TANK_CAPACITY. A
        // refused engine reports its own tank alone.
        if (!nowRefused) {
            nowCapacity = engines.size() * SmallEngineTuning.TANK_CAPACITY;
            for (SmallEngineBlockEntity engine : engines) {
                nowPool += engine.tank.getFluidAmount();
            }
        } else {
            nowPool = tank.getFluidAmount();
        }
        // FuelNetwork is read only every NETWORK_INTERVAL ticks. Refused engines clear it so the
        // estimate uses own fuel only.
        if (!nowRefused && level.getGameTime() % NETWORK_INTERVAL == 0L) {
            networkReading = FuelNetwork.read(level, members, source.getFluid());
        } else if (nowRefused) {
            networkReading = FuelNetwork.Reading.NONE;
        }
        long now = level.getGameTime();

        // Row burn rate per tick: each running member adds the same throttle-scaled rate. This
        // engine uses its fresh result, because its running field is assigned only further down.
        float nowBurn = 0F;
        if (fuel != null && !nowRefused) {
            float each = fuel.burnPerTick() * SmallEngineTuning.speedFraction(nowSignal);
            for (SmallEngineBlockEntity engine : engines) {
                if (engine == this ? nowRunning : engine.running) {
                    nowBurn += each;
                }
            }
        }

        // The synced pool is extrapolated on the client from amount, rate and stamp; re-anchor only when that drifts.
        boolean rateMoved = Math.abs(nowBurn - poolRate) > 0.0001F;
        // The drift threshold is the larger of SHOWN_STEP and 0.5% of capacity. For example,
        // capacity 4000 allows 20 units of error before re-anchoring.
        boolean poolDrifted = Math.abs(nowPool - getFuelAmount()) >= Math.max(SHOWN_STEP, nowCapacity / 200);
        // Reaching exactly empty or full forces an exact value, so the display never shows a few
        // units left or missing at the ends.
        boolean poolEdge = nowPool != poolAmount && (nowPool == 0 || nowPool == nowCapacity);
        boolean reanchor = rateMoved || poolDrifted || poolEdge || nowCapacity != poolCapacity;
        float nextRate = reanchor ? nowBurn : poolRate;
        int nextAmount = reanchor ? nowPool : poolAmount;
        long nextStamp = reanchor ? now : poolStamp;

        // Estimate = now + stored / rate. For example, 1200 stored at 0.6 per tick gives 2000
        // ticks, or 100 seconds. The estimate is replaced only when none exists, the rate changed,
        // or it moved more than BURNS_FOR_SLACK ticks, which keeps the countdown steady against
        // small jitter.
        long nowBurnsUntil = nowBurn <= 0F ? -1L : burnsUntil;
        if (nowBurn > 0F) {
            float stored = networkReading.amount();
            for (SmallEngineBlockEntity engine : engines) {
                stored += engine.tank.getFluidAmount();
            }
            long estimate = now + (long) (stored / nowBurn);
            if (burnsUntil < 0 || rateMoved || Math.abs(estimate - burnsUntil) > BURNS_FOR_SLACK) {
                nowBurnsUntil = estimate;
            }
        }

        String nowFuelKey = fuel == null ? "" : fuel.key();

        // Computed before head is reassigned, so a former head can zero its output below.
        boolean lostHead = head && !nowHead;
        // Compared against the old fields before they are overwritten. A sync is sent only when
        // something a client reads has changed.
        boolean changed = nowHead != head || !nowFuelKey.equals(fuelKey) || nowRefused != refused
                || nowRunning != running || nowSignal != controlSignal || nowRpm != ownRpm
                || reanchor || nowBurnsUntil != burnsUntil;
        // Fires when the engine starts or switches fuel while running, passing the row size.
        if (nowRunning && (!running || !nowFuelKey.equals(fuelKey))
                && level instanceof ServerLevel serverLevel) {
            TrainAdvancements.engineStarted(serverLevel, worldPosition, nowFuelKey, members.size());
        }

        // The new state is committed only after every comparison against the old values.
        head = nowHead;
        refused = nowRefused;
        running = nowRunning;
        controlSignal = nowSignal;
        ownRpm = nowRpm;
        fuelKey = nowFuelKey;
        poolAmount = nextAmount;
        poolRate = nextRate;
        poolStamp = nextStamp;
        poolCapacity = nowCapacity;
        burnsUntil = nowBurnsUntil;
        if (changed) {
            setChanged();
            sendData();
        }

        if (heat != null) {
            // Heat made scales with throttle and is zero when stopped, but the heat tick still
            // runs so heat can decay.
            float made = nowRunning ? PropulsionEngineHeat.perTick()
                    * SmallEngineTuning.speedFraction(nowSignal) : 0F;
            PropulsionEngineHeat.tick(heat, level, worldPosition, made);
        }

        // A demoted head drops its generated speed at once. The current head refreshes output
        // every tick and levels fuel every LEVEL_INTERVAL ticks.
        if (lostHead) {
            activeEngines = 0;
            rowRpm = 0F;
            updateGeneratedRotation();
        } else if (head) {
            refreshOutput(engines);
            if (level.getGameTime() % LEVEL_INTERVAL == 0L) {
                levelFuel(engines);
            }
        }

        pollDock();
    }

    private Direction dockFace() {
        // The nozzle seat is on the face opposite to the engine's facing.
        return getBlockState().getValue(SmallEngineBlock.HORIZONTAL_FACING).getOpposite();
    }

    private boolean atTail() {
        // True when the block does not join toward its back, meaning it is the last engine of the
        // row and the only one that can dock.
        BlockState state = getBlockState();
        Direction facing = state.getValue(SmallEngineBlock.HORIZONTAL_FACING);
        return !EngineRow.joinsToward(state, facing, facing.getOpposite());
    }

    private void pollDock() {
        // First releases a docking whose nozzle was removed or reports itself undocked. After that
        // the engine may look for a new nozzle.
        DockPolling.maybeUndock(docked, dockedNozzle,
                n -> !n.isRemoved() && n.isDocked(), this::onUndocked);
        if (!canDock()) {
            return;
        }
        // The anchor is in local coordinates of the sub-level holding this engine, so a docked
        // nozzle follows it when that moves.
        final SubLevel engineSub = Sable.HELPER.getContaining(this);
        final Vec3 anchor = HorizontalDockPoint.anchorLocal(this, dockFace(), dockSeatOffset());
        // Candidates are free, live nozzles whose redock delay has passed. On a match the nozzle
        // is seated at the anchor and the engine records the docking.
        DockPolling.poll(this, NozzleDockService.all(),
                nozzle -> !nozzle.isRemoved() && !nozzle.isDocked() && nozzle.canRedock(level.getGameTime()),
                nozzle -> Sable.HELPER.getContaining(nozzle), GrabbableActor::worldCenter,
                (nozzle, sub) -> {
                    nozzle.dock(this, engineSub, anchor, getDockOrientation());
                    dockedNozzle = nozzle;
                    onDocked();
                });
    }

    @Override
    public Vec3 getDockPoint() {
        // The same anchor as pollDock, converted to world space.
        return HorizontalDockPoint.worldPoint(this,
                HorizontalDockPoint.anchorLocal(this, dockFace(), dockSeatOffset()));
    }

    @Override
    public Quaterniond getDockOrientation() {
        return HorizontalDockPoint.orientation(dockFace());
    }

    @Override
    public double dockRadius() {
        return 0.75D;
    }

    @Override
    public double dockSeatOffset() {
        return 1.0D;
    }

    @Override
    public boolean canDock() {
        // Docking is server-side only, for one nozzle at a time, and only on the tail.
        return level != null && !level.isClientSide && !docked && atTail();
    }

    @Override
    public boolean isDockPresent() {
        return !isRemoved() && atTail();
    }

    @Override
    public void onDocked() {
        docked = true;
    }

    @Override
    public void onUndocked() {
        docked = false;
        dockedNozzle = null;
    }

    @Override
    @Nullable
    public IFluidHandler getDockedFluidHandler() {
        // A docked nozzle can fill the row and drain from every member tank.
        return dockPort;
    }

    public float getShownSpin() {
        return shownSpin;
    }

    public float getRunningShare() {
        // Throttle fraction from the current signal, used for spin, smoke and tooltip percent.
        return SmallEngineTuning.speedFraction(controlSignal);
    }

    public Vector3f pistonShake(float partialTick, float seed) {
        // Interpolates the piston phase for the frame. When stopped, the last running share is
        // used so the shake winds down in step with the spin.
        return EnginePistons.shake(Mth.lerp(partialTick, pistonPhasePrev, pistonPhase),
                seed, shownRpm, running ? getRunningShare() : lastShare);
    }

    private void clientTick() {
        // Runs every client tick, before the spin update, with the synced running flag.
        SmallEngineSounds.tick(this, running);
        pistonPhasePrev = pistonPhase;
        // Logs each change of the synced running flag once.
        if (running != spinLoggedRunning) {
            spinLoggedRunning = running;
            LoconauticsConstants.LOGGER.info("[enginespin] running flipped to {} at {} tick={}",
                    running, worldPosition, level.getGameTime());
        }
        float spinTarget = running ? getRunningShare() : 0F;
        // While running, the target rpm and share are remembered so the wind-down after stopping
        // scales from them.
        if (running) {
            lastShare = Math.max(spinTarget, MIN_SHARE);
            lastRpm = ownRpm;
        }
        // On the first client tick an engine already running snaps to full spin, so loading a
        // running engine shows no spin-up.
        if (!spinStarted) {
            spinStarted = true;
            if (running) {
                shownSpin = spinTarget;
            }
            LoconauticsConstants.LOGGER.info("[enginespin] new client engine at {} running={} rpm={} spin={}",
                    worldPosition, running, ownRpm, shownSpin);
        }
        // Ease the shown spin toward the target so starting and stopping aren't instant.
        float spinStep = spinTarget > shownSpin ? SPIN_UP : SPIN_DOWN;
        shownSpin += Mth.clamp(spinTarget - shownSpin, -spinStep, spinStep);
        // Displayed rpm follows the eased spin relative to the last share. For example, lastRpm
        // 120, lastShare 0.5 and shownSpin 0.25 give 60.
        shownRpm = lastRpm * Mth.clamp(shownSpin / lastShare, 0F, 1F);
        if (shownRpm > 0F) {
            // Rpm / 60 gives turns per second, and / 20 gives turns per tick, times 2π for
            // radians. At 60 rpm the phase grows by about 0.314 per tick.
            pistonPhase += shownRpm / 60F / 20F * Mth.TWO_PI;
            if (pistonPhase > Mth.TWO_PI) {
                pistonPhase -= Mth.TWO_PI;
                // Both values wrap together so interpolation between them never sweeps backwards
                // through a full turn.
                pistonPhasePrev -= Mth.TWO_PI;
            }
        }
        // Stopping ends the smoke but keeps the emitter for reuse when the engine restarts.
        if (!running) {
            if (smoke != null) {
                smoke.stop();
            }
            return;
        }
        if (smoke == null) {
            smoke = new SmokeEmitter();
        }
        smoke.track(new Vec3(worldPosition.getX() + 0.5D, worldPosition.getY() + 1.0D,
                worldPosition.getZ() + 0.5D));
        if (level.getGameTime() % SMOKE_INTERVAL != 0L) {
            return;
        }
        float share = getRunningShare();
        // Puff chance is the throttle share, at least MIN_SMOKE_SHARE.
        if (level.random.nextFloat() > Math.max(MIN_SMOKE_SHARE, share)) {
            return;
        }
        SmokeOptions exhaust = SmokeOptions.exhaust(share);
        SmokeOptions sized = new SmokeOptions(exhaust.color(), exhaust.style(),
                Mth.lerp(share, MIN_SMOKE_SCALE, 1F));
        // The puff count runs from 1 to MAX_SMOKE_PUFFS. Share 0.5 gives 1 + round(1.5) = 3.
        smoke.puff(level, sized, 1 + Math.round(share * (MAX_SMOKE_PUFFS - 1)), SMOKE_SPREAD);
    }

    // Moves a little fuel from the fullest tank in the row to the emptiest one.
    private static void levelFuel(List<SmallEngineBlockEntity> engines) {
        SmallEngineBlockEntity fullest = null;
        SmallEngineBlockEntity emptiest = null;
        for (SmallEngineBlockEntity engine : engines) {
            if (fullest == null || engine.tank.getFluidAmount() > fullest.tank.getFluidAmount()) {
                fullest = engine;
            }
            if (emptiest == null || engine.tank.getFluidAmount() < emptiest.tank.getFluidAmount()) {
                emptiest = engine;
            }
        }
        // Nothing happens with no engines or when fullest and emptiest are the same engine.
        if (fullest == null || emptiest == fullest) {
            return;
        }
        // Moves half the gap, capped at LEVEL_STEP. 900 against 100 moves 100, while 300 against
        // 200 moves 50. A gap under 2 is left alone.
        int gap = fullest.tank.getFluidAmount() - emptiest.tank.getFluidAmount();
        if (gap < 2) {
            return;
        }
        // The drain is simulated first and then reduced to what the emptier tank accepted. A tank
        // holding another fluid takes nothing, so nothing leaves.
        FluidStack offer = fullest.tank.drain(Math.min(LEVEL_STEP, gap / 2),
                IFluidHandler.FluidAction.SIMULATE);
        int moved = emptiest.tank.fill(offer, IFluidHandler.FluidAction.EXECUTE);
        if (moved > 0) {
            fullest.tank.drain(moved, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    private List<SmallEngineBlockEntity> enginesAt(List<BlockPos> members) {
        List<SmallEngineBlockEntity> engines = new ArrayList<>(members.size());
        for (BlockPos pos : members) {
            // This engine is used directly for its own position instead of a world lookup.
            BlockEntity be = pos.equals(worldPosition) ? this : level.getBlockEntity(pos);
            if (be instanceof SmallEngineBlockEntity engine) {
                engines.add(engine);
            }
        }
        return engines;
    }

    /**
     * The row as the fluid views see it. With no level, or when the row does not include this
     * engine, only this engine is returned, so a refused engine exposes only its own tank.
     */
    List<SmallEngineBlockEntity> rowEngines() {
        if (level == null) {
            return List.of(this);
        }
        Direction facing = getBlockState().getValue(SmallEngineBlock.HORIZONTAL_FACING);
        BlockPos headPos = EngineRow.headOf(level, worldPosition, facing);
        List<SmallEngineBlockEntity> engines = enginesAt(EngineRow.membersFrom(level, headPos, facing));
        return engines.contains(this) ? engines : List.of(this);
    }

    private int rowSignal(List<BlockPos> members, BlockPos owner) {
        // Starts from the panel value PanelDriveBus reports for the head, then takes the strongest
        // redstone signal at any member, so the highest input wins.
        int signal = Math.round(PanelDriveBus.report(level, owner, 0F));
        for (BlockPos pos : members) {
            signal = Math.max(signal, level.getBestNeighborSignal(pos));
        }
        return Mth.clamp(signal, 0, 15);
    }

    private FluidTank fuelSource(List<SmallEngineBlockEntity> engines) {
        // Prefers this engine's tank when it holds a recognised fuel. Otherwise it uses the first
        // row member that does, and falls back to its own tank.
        if (CombustionFuel.of(tank.getFluid()) != null) {
            return tank;
        }
        for (SmallEngineBlockEntity engine : engines) {
            if (CombustionFuel.of(engine.tank.getFluid()) != null) {
                return engine.tank;
            }
        }
        return tank;
    }

    private boolean burn(@Nullable CombustionFuel fuel, int signal, FluidTank source,
                         List<SmallEngineBlockEntity> engines) {
        // Returns false when there is no fuel or the engine is switched off. A rate below one unit
        // per tick returns true until the carry reaches a whole unit. For example, 0.15 per tick
        // drains 1 unit on the seventh tick.
        if (fuel == null || SmallEngineTuning.isOff(signal)) {
            return false;
        }
        burnCarry += fuel.burnPerTick() * SmallEngineTuning.speedFraction(signal);
        int whole = (int) burnCarry;
        if (whole <= 0) {
            return true;
        }
        burnCarry -= whole;
        // The fluid kind is captured before draining, because draining can empty the source and
        // lose its identity.
        FluidStack kind = source.getFluid().copyWithAmount(1);
        int left = whole - source.drain(whole, IFluidHandler.FluidAction.EXECUTE).getAmount();
        // Any shortfall is taken from other members holding the same fluid. The engine runs only
        // if the whole amount was found.
        for (SmallEngineBlockEntity engine : engines) {
            if (left <= 0) {
                break;
            }
            if (engine.tank != source
                    && FluidStack.isSameFluidSameComponents(engine.tank.getFluid(), kind)) {
                left -= engine.tank.drain(left, IFluidHandler.FluidAction.EXECUTE).getAmount();
            }
        }
        return left <= 0;
    }

    private void refreshOutput(List<SmallEngineBlockEntity> engines) {
        // Row speed is the slowest running member's rpm. Generated rotation updates only when the
        // count or the speed actually changes.
        int count = 0;
        float slowest = Float.MAX_VALUE;
        for (SmallEngineBlockEntity engine : engines) {
            if (!engine.running) {
                continue;
            }
            count++;
            slowest = Math.min(slowest, engine.ownRpm);
        }
        float nowRpm = count == 0 ? 0F : slowest;
        if (count == activeEngines && nowRpm == rowRpm) {
            return;
        }
        activeEngines = count;
        rowRpm = nowRpm;
        updateGeneratedRotation();
    }

    @Override
    public float getGeneratedSpeed() {
        // Non-heads, and heads with nothing running, generate no speed. Otherwise row rpm is
        // turned toward the block's output side.
        if (!head || activeEngines <= 0 || rowRpm <= 0F) {
            return 0F;
        }
        return convertToDirection(rowRpm, SmallEngineBlock.output(getBlockState()));
    }

    @Override
    public float calculateAddedStressCapacity() {
        // Capacity is SU_PER_RPM per running engine and is recorded in lastCapacityProvided.
        // Non-heads add none.
        float capacity = head ? SmallEngineTuning.SU_PER_RPM * activeEngines : 0F;
        lastCapacityProvided = capacity;
        return capacity;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        LoconauticsLang.translate("gui.goggles.small_engine_stats").forGoggles(tooltip);
        Status status = getStatus();
        // Only the running status gets an argument: throttle as a whole percent.
        Object[] args = status == Status.RUNNING
                ? new Object[]{Math.round(SmallEngineTuning.speedFraction(controlSignal) * 100)}
                : new Object[0];
        LoconauticsLang.translate("gui.goggles.small_engine_status_" + status.key, args)
                .style(status.color)
                .forGoggles(tooltip, 1);
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Every field a client reads is written, including the pool snapshot, so client
        // extrapolation and goggles work from the same numbers as the server.
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        tag.putBoolean("Head", head);
        tag.putBoolean("Refused", refused);
        tag.putBoolean("Running", running);
        tag.putInt("Signal", controlSignal);
        tag.putFloat("OwnRpm", ownRpm);
        tag.putFloat("BurnCarry", burnCarry);
        tag.putString("FuelKey", fuelKey);
        tag.putInt("Pool", poolAmount);
        tag.putInt("PoolCapacity", poolCapacity);
        tag.putFloat("PoolRate", poolRate);
        tag.putLong("PoolStamp", poolStamp);
        tag.putLong("BurnsUntil", burnsUntil);
        tag.putInt("Active", activeEngines);
        tag.putFloat("RowRpm", rowRpm);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A saved tank larger than the current capacity is cut down to capacity.
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        if (tank.getFluidAmount() > tank.getCapacity()) {
            tank.getFluid().setAmount(tank.getCapacity());
        }
        // A missing key falls back to defaults: head true, pool values from the tank, burnsUntil
        // -1.
        head = !tag.contains("Head") || tag.getBoolean("Head");
        refused = tag.getBoolean("Refused");
        running = tag.getBoolean("Running");
        controlSignal = tag.getInt("Signal");
        ownRpm = tag.getFloat("OwnRpm");
        burnCarry = tag.getFloat("BurnCarry");
        fuelKey = tag.getString("FuelKey");
        poolAmount = tag.contains("Pool") ? tag.getInt("Pool") : tank.getFluidAmount();
        poolCapacity = tag.contains("PoolCapacity") ? tag.getInt("PoolCapacity") : tank.getCapacity();
        poolRate = tag.getFloat("PoolRate");
        poolStamp = tag.getLong("PoolStamp");
        burnsUntil = tag.contains("BurnsUntil") ? tag.getLong("BurnsUntil") : -1L;
        activeEngines = tag.getInt("Active");
        rowRpm = tag.getFloat("RowRpm");
    }

    /**
     * Shows the whole row as one tank. The drain mode decides whether draining is refused, limited
     * to this engine's tank, or spread across the row.
     */
    private record FuelInlet(SmallEngineBlockEntity engine, Drain drain) implements IFluidHandler {

        private enum Drain {NONE, OWN, ROW}

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int index) {
            // Labels the total with the first non-empty member's fluid and adds the amounts of
            // every non-empty member.
            FluidStack kind = FluidStack.EMPTY;
            int total = 0;
            for (SmallEngineBlockEntity member : engine.rowEngines()) {
                if (member.tank.getFluid().isEmpty()) {
                    continue;
                }
                if (kind.isEmpty()) {
                    kind = member.tank.getFluid();
                }
                total += member.tank.getFluidAmount();
            }
            return kind.isEmpty() ? FluidStack.EMPTY : kind.copyWithAmount(total);
        }

        @Override
        public int getTankCapacity(int index) {
            // Row capacity is 1000 per member engine.
            return engine.rowEngines().size() * 1000;
        }

        @Override
        public boolean isFluidValid(int index, FluidStack stack) {
            return CombustionFuel.accepts(stack);
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            int filled = 0;
            // Fills members in row order, each taking what its tank accepts, until the resource is
            // used up.
            for (SmallEngineBlockEntity member : engine.rowEngines()) {
                if (filled >= resource.getAmount()) {
                    break;
                }
                filled += member.tank.fill(resource.copyWithAmount(resource.getAmount() - filled), action);
            }
            return filled;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            if (drain == Drain.NONE || resource.isEmpty()) {
                return FluidStack.EMPTY;
            }
            if (drain == Drain.OWN) {
                return engine.tank.drain(resource, action);
            }
            // Row mode takes the requested fluid from members in order until the amount is met,
            // merging the results into one stack.
            FluidStack taken = FluidStack.EMPTY;
            for (SmallEngineBlockEntity member : engine.rowEngines()) {
                int left = resource.getAmount() - taken.getAmount();
                if (left <= 0) {
                    break;
                }
                FluidStack got = member.tank.drain(resource.copyWithAmount(left), action);
                if (got.isEmpty()) {
                    continue;
                }
                if (taken.isEmpty()) {
                    taken = got;
                } else {
                    taken.grow(got.getAmount());
                }
            }
            return taken;
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            if (drain == Drain.NONE) {
                return FluidStack.EMPTY;
            }
            if (drain == Drain.OWN) {
                return engine.tank.drain(maxDrain, action);
            }
            // Row mode drains by amount using the first non-empty member's fluid as the kind.
            // Members holding other fluids are then left untouched.
            for (SmallEngineBlockEntity member : engine.rowEngines()) {
                FluidStack kind = member.tank.getFluid();
                if (!kind.isEmpty()) {
                    return drain(kind.copyWithAmount(maxDrain), action);
                }
            }
            return FluidStack.EMPTY;
        }
    }
}
