package com.rallarel.loconautics.common.turntable;

import com.rallarel.loconautics.common.turntable.sequence.TurntableInstruction;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstructionType;
import com.rallarel.loconautics.common.turntable.sequence.TurntableTriggerMode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Motion state of a turntable. Every mode advances the same {@code targetAngleDegrees}, which the host
 * maps onto its moving bodies.
 *
 * <h2>Two direction inputs</h2>
 * <ul>
 *   <li>{@code facingNegative} comes from the host and flips the sign of every sequence turn.</li>
 *   <li>{@link #directionSign} is a runtime flag that starts positive and, in the
 *       {@link TurntableTriggerMode#ALTERNATE} trigger mode, flips on each rising redstone edge that starts
 *       the sequence, so successive runs turn the opposite way.</li>
 * </ul>
 */
public final class TurntableMotion {
    /**
     * Ticks the turntable waits after an alignment is cleared before it starts turning back to
     * zero. At 20 ticks per second this is two seconds.
     */
    private static final int HOME_DELAY_TICKS = 40;
    /**
     * A remaining turn below this counts as finished, so floating-point rounding cannot leave a
     * sequence step pending forever.
     */
    private static final double DEGREE_EPSILON = 0.0001;
    /** The swing must stay inside the seam gap (about -+0.75 degrees) for this many ticks before it is committed. */
    private static final int ALIGN_SETTLE_TICKS = 5;

    /**
     * Snapshot taken by beginTick. settled() compares it with the current angle to detect a swing
     * this tick.
     */
    private double lastTargetAngleDegrees;
    private double targetAngleDegrees;

    // trigger-mode sequence state
    private List<TurntableInstruction> instructions = TurntableInstruction.defaultList();
    private TurntableTriggerMode trigger = TurntableTriggerMode.PULSE;
    /**
     * -1 means no sequence is running. Any index at or above 0 makes isTurning() true.
     */
    private int currentInstruction = -1;
    private double remainingDegrees;
    private int delayTimer;
    private boolean poweredPreviously;
    /** Runtime turn direction, +1 or -1. Flipped when an ALTERNATE-mode sequence is started by a rising edge. */
    private int directionSign = 1;
    private int homeDelay;

    // schedule-mode alignment state
    @Nullable private TrackNodeLocation alignMovingHead;
    @Nullable private TrackNodeLocation alignTarget;
    private int alignedTicks;

    // manual turn
    private double manualRemainingDegrees;
    private int manualSign = 1;

    /**
     * Must run before step each tick. Otherwise settled() compares against a stale angle.
     */
    public void beginTick() {
        lastTargetAngleDegrees = targetAngleDegrees;
    }

    /**
     * Advance one tick. {@code scheduleDriven} selects whether the integrated track schedule aligns the
     * moving head, or the plain trigger-mode sequence runs.
     */
    public void step(final Host host, final boolean scheduleDriven) {
        // The schedule path ignores any pending manual turn and the trigger sequence entirely.
        if (scheduleDriven) {
            advanceAlignment(host);
            return;
        }

        // A manual turn takes priority. An idle sequence only resumes ticking once the manual turn
        // is used up.
        if (manualRemainingDegrees > DEGREE_EPSILON) {
            advanceManualTurn(host);
            return;
        }

        runSequence(host);
    }

    public void copyFrom(final TurntableMotion other) {
        this.lastTargetAngleDegrees = other.lastTargetAngleDegrees;
        this.targetAngleDegrees = other.targetAngleDegrees;
        this.instructions = TurntableInstruction.sanitize(other.instructions);
        this.trigger = other.trigger;
        this.currentInstruction = other.currentInstruction;
        this.remainingDegrees = other.remainingDegrees;
        this.delayTimer = other.delayTimer;
        this.poweredPreviously = other.poweredPreviously;
        this.directionSign = other.directionSign;
        this.homeDelay = other.homeDelay;
        this.alignMovingHead = other.alignMovingHead;
        this.alignTarget = other.alignTarget;
        this.alignedTicks = other.alignedTicks;
        this.manualRemainingDegrees = other.manualRemainingDegrees;
        this.manualSign = other.manualSign;
    }

    /**
     * Instructions, trigger, direction sign and alignment survive a reset. The leftover remaining
     * degrees and delay are unused while the index is -1.
     */
    public void reset() {
        this.targetAngleDegrees = 0.0;
        this.lastTargetAngleDegrees = 0.0;
        this.currentInstruction = -1;
        this.manualRemainingDegrees = 0.0;
    }

    // -------------------------------------------------- accessors & state

    public double targetAngleDegrees() {
        return targetAngleDegrees;
    }

    public double lastTargetAngleDegrees() {
        return lastTargetAngleDegrees;
    }

    public List<TurntableInstruction> instructions() {
        return instructions;
    }

    public TurntableTriggerMode trigger() {
        return trigger;
    }

    public void setTrigger(final TurntableTriggerMode mode) {
        this.trigger = mode;
    }

    public int currentInstruction() {
        return currentInstruction;
    }

    public double manualRemainingDegrees() {
        return manualRemainingDegrees;
    }

    public boolean scheduleDriven() {
        return TurntableInstruction.isScheduleDriven(instructions);
    }

    public boolean isTurning() {
        return manualRemainingDegrees > DEGREE_EPSILON || currentInstruction >= 0;
    }

    /** No pending alignment and no swing this tick. */
    public boolean settled() {
        // Exact equality is intended, because beginTick copies the value and any step changes it.
        return alignTarget == null && targetAngleDegrees == lastTargetAngleDegrees;
    }

    public boolean busy(@Nullable final UUID plate) {
        // 0.75 degrees is the seam gap. A turntable resting outside it, even when not moving,
        // still counts as busy.
        return isTurning()
            || alignTarget != null
            || !settled()
            || Math.abs(Mth.wrapDegrees(targetAngleDegrees)) > 0.75
            || TurntableRegistry.trainOnPlate(plate)
            || TurntableRegistry.occupied(plate);
    }

    // ----------------------------------------------- schedule-mode alignment

    /** Start aligning {@code movingHead} with {@code target}. */
    public void alignTo(final TrackNodeLocation movingHead, final TrackNodeLocation target) {
        this.alignMovingHead = movingHead;
        this.alignTarget = target;
        this.alignedTicks = 0;
    }

    /** Drop a pending alignment and start the idle countdown before the turntable returns home. */
    public void clearAlignment() {
        this.alignMovingHead = null;
        this.alignTarget = null;
        this.alignedTicks = 0;
        this.homeDelay = HOME_DELAY_TICKS;
    }

    @Nullable
    public TrackNodeLocation alignTarget() {
        return alignTarget;
    }

    /**
     * True once a pending alignment has held inside the seam gap for a few ticks. Without a pending
     * alignment this reports false.
     */
    public boolean aligned() {
        return alignTarget != null && alignMovingHead != null && alignedTicks >= ALIGN_SETTLE_TICKS;
    }

    // -------------------------------------------------- manual turning

    public void turnBy(final double degrees) {
        // Starting a manual turn cancels any running sequence. A zero turn leaves nothing
        // remaining, so step ignores it.
        this.manualSign = degrees < 0.0 ? -1 : 1;
        this.manualRemainingDegrees = Math.abs(degrees);
        this.currentInstruction = -1;
        this.remainingDegrees = 0.0;
        this.delayTimer = 0;
    }

    public void turnTo(final double absoluteDegrees) {
        // Takes the shortest way. At 10 degrees, turnTo(350) wraps 340 to -20 and turns 20 degrees
        // negative.
        turnBy(Mth.wrapDegrees(absoluteDegrees - targetAngleDegrees));
    }

    public void stopTurning(final Host host) {
        this.manualRemainingDegrees = 0.0;
        this.currentInstruction = -1;
        this.remainingDegrees = 0.0;
        this.delayTimer = 0;
        host.motionChanged();
    }

    public void runInstruction(final Host host, final int index) {
        this.manualRemainingDegrees = 0.0;
        run(host, index);
    }

    public void configure(final Host host, final List<TurntableInstruction> newInstructions,
        final TurntableTriggerMode newTrigger) {
        this.instructions = TurntableInstruction.sanitize(newInstructions);
        this.trigger = newTrigger;
        this.currentInstruction = -1;
        this.remainingDegrees = 0.0;
        this.delayTimer = 0;
        this.manualRemainingDegrees = 0.0;
        // Because this also arms the home delay, reconfiguring waits 40 ticks before any return to
        // zero.
        this.clearAlignment();
        host.motionChanged();
    }

    // ------------------------------------------------ movement / redstone

    /**
     * Called when the neighbour signal changes. On the schedule-driven path only the level is remembered.
     *
     * <p>Otherwise a rising edge starts the sequence when it is idle (flipping {@link #directionSign}
     * first in ALTERNATE mode), or moves past an AWAIT instruction. Falling edges only update the
     * remembered level.
     */
    public void redstoneEdge(final Host host, final boolean isPowered, final boolean scheduleDriven) {
        if (scheduleDriven) {
            poweredPreviously = isPowered;
            return;
        }

        if (!poweredPreviously && isPowered) {
            if (currentInstruction < 0) {
                if (trigger == TurntableTriggerMode.ALTERNATE)
                    directionSign = -directionSign;
                run(host, 0);
            } else if (currentInstruction < instructions.size()
                && instructions.get(currentInstruction).type == TurntableInstructionType.AWAIT) {
                run(host, currentInstruction + 1);
            }
        }
        poweredPreviously = isPowered;
    }

    private void advanceAlignment(final Host host) {
        final UUID plate = host.plateSubLevelId();
        // The reservation is gone: drop the pending alignment.
        if (alignTarget != null && !TurntableRegistry.reserved(plate))
            clearAlignment();

        if (alignMovingHead != null && alignTarget != null) {
            final double error = TurntableRegistry.alignmentError(host, alignMovingHead, alignTarget);
            // The count restarts whenever the error leaves the gap, so aligned() needs 5
            // consecutive ticks inside it.
            alignedTicks = Math.abs(error) <= 0.75 ? alignedTicks + 1 : 0;
            // stepBy does nothing inside the gap, so the plate stops moving once within tolerance.
            stepBy(host, error);
            return;
        }

        // No pending alignment: turn back to zero once the plate is free.
        returnHome(host);
    }

    private void returnHome(final Host host) {
        // The delay counts down even while the plate is occupied or reserved.
        if (homeDelay > 0) {
            homeDelay--;
            return;
        }

        final UUID plate = host.plateSubLevelId();
        if (TurntableRegistry.occupied(plate) || TurntableRegistry.reserved(plate))
            return;

        // Home is reached the short way. At 270 degrees the error is +90, and 270 + 90 = 360 wraps
        // to 0.
        stepBy(host, -Mth.wrapDegrees(targetAngleDegrees));
    }

    /**
     * Advance {@code targetAngleDegrees} toward closing an angular {@code error} at the turntable's speed;
     * no-op inside the alignment tolerance.
     */
    private void stepBy(final Host host, final double error) {
        if (Math.abs(error) <= 0.75)
            return;
        final double perTick = Math.abs(host.angularPerTick());
        if (perTick == 0.0)
            return;
        // The step is clamped to the error so it never overshoots. With 2 degrees per tick and an
        // error of 1.2, the step is 1.2.
        final double step = Math.min(perTick, Math.abs(error)) * Math.signum(error);
        // Java's % keeps the dividend's sign, so the angle stays in (-360, 360). For example, -365
        // becomes -5.
        targetAngleDegrees = (targetAngleDegrees + step) % 360.0;
        // Seams must not stay welded while the plate is turning.
        TurntableRegistry.unweldPlateSeams(host.plateSubLevelId());
        host.bodiesMoved();
    }

    private void advanceManualTurn(final Host host) {
        final double perTick = Math.abs(host.angularPerTick());
        if (perTick == 0.0)
            return;

        // A negative speed override reverses the turn. The remaining amount is tracked by
        // magnitude, so the distance covered is the same either way.
        final int overrideSign = host.speedOverride() < 0.0F ? -1 : 1;
        final double step = Math.min(perTick, manualRemainingDegrees) * manualSign * overrideSign;
        targetAngleDegrees = (targetAngleDegrees + step) % 360.0;
        manualRemainingDegrees -= Math.abs(step);

        // Like any swing, a manual turn must never weld a seam shut mid-rotation (see stepBy).
        TurntableRegistry.unweldPlateSeams(host.plateSubLevelId());
        host.bodiesMoved();
        if (manualRemainingDegrees <= DEGREE_EPSILON) {
            manualRemainingDegrees = 0.0;
            host.motionChanged();
        }
    }

    private void runSequence(final Host host) {
        // An index outside the list, for example one restored from a save, does nothing here.
        if (currentInstruction < 0 || currentInstruction >= instructions.size())
            return;

        final TurntableInstruction instruction = instructions.get(currentInstruction);
        switch (instruction.type) {
            case TURN_ANGLE -> advanceTurn(host, instruction);
            case DELAY -> {
                // A delay of 3 advances on the third tick. A delay of 0 or less advances after one
                // tick.
                delayTimer--;
                if (delayTimer <= 0)
                    run(host, currentInstruction + 1);
            }
            // Only reachable when the index already points at END. run never stops on END itself.
            case END -> run(host, -1);
            default -> {
                // Waits for the next trigger.
            }
        }
    }

    private void advanceTurn(final Host host, final TurntableInstruction instruction) {
        // Three signs combine: the instruction's speed modifier, the runtime direction flag and,
        // below, the host facing.
        float perTick = host.angularPerTick() * instruction.signedSpeedModifier() * directionSign;
        if (host.facingNegative())
            perTick = -perTick;

        if (perTick == 0.0F)
            return;

        final double step = Math.min(Math.abs(perTick), remainingDegrees) * Math.signum(perTick);
        targetAngleDegrees = (targetAngleDegrees + step) % 360.0;
        remainingDegrees -= Math.abs(step);
        TurntableRegistry.unweldPlateSeams(host.plateSubLevelId());
        host.bodiesMoved();
        if (remainingDegrees <= DEGREE_EPSILON)
            run(host, currentInstruction + 1);
    }

    private void run(final Host host, final int index) {
        // Running off either end of the list, or onto an END, returns the sequence to idle.
        if (index < 0 || index >= instructions.size() || instructions.get(index).type == TurntableInstructionType.END) {
            currentInstruction = -1;
            remainingDegrees = 0.0;
            delayTimer = 0;
            // In HOLD mode, a still-present signal restarts from the top. The empty-list and
            // leading-END checks stop run(0) from landing straight back here and recursing
            // endlessly.
            if (trigger == TurntableTriggerMode.HOLD && host.neighborSignal() && !instructions.isEmpty() && instructions.get(0).type != TurntableInstructionType.END) {
                run(host, 0);
                return;
            }
            host.motionChanged();
            return;
        }

        final TurntableInstruction instruction = instructions.get(index);
        currentInstruction = index;
        // The instruction value means degrees for a turn and ticks for a delay. Other types start
        // with neither.
        remainingDegrees = instruction.type == TurntableInstructionType.TURN_ANGLE ? instruction.value : 0.0;
        delayTimer = instruction.type == TurntableInstructionType.DELAY ? instruction.value : 0;
        host.motionChanged();
    }

    // -------------------------------------------------- persistence

    public void write(final CompoundTag compound) {
        // Alignment state, the home delay and the previous angle are not saved, so a loaded
        // turntable starts with no pending alignment.
        compound.putDouble("TargetAngle", targetAngleDegrees);
        compound.put("Instructions", TurntableInstruction.writeList(instructions));
        compound.putString("Trigger", trigger.name());
        compound.putInt("InstructionIndex", currentInstruction);
        compound.putDouble("RemainingDegrees", remainingDegrees);
        compound.putInt("DelayTimer", delayTimer);
        compound.putInt("DirectionSign", directionSign);
        compound.putBoolean("PoweredPreviously", poweredPreviously);
        compound.putDouble("ManualRemaining", manualRemainingDegrees);
        compound.putInt("ManualSign", manualSign);
    }

    public void read(final CompoundTag compound) {
        targetAngleDegrees = compound.getDouble("TargetAngle");
        // Matching the previous angle means the first tick after loading does not report a swing.
        this.lastTargetAngleDegrees = targetAngleDegrees;
        // Without saved instructions, the current list is kept.
        if (compound.contains("Instructions"))
            this.instructions = TurntableInstruction.readList(compound.getList("Instructions", net.minecraft.nbt.Tag.TAG_COMPOUND));
        this.trigger = triggerOrDefault(compound.getString("Trigger"));
        // Missing keys fall back to an idle sequence and positive signs.
        this.currentInstruction = compound.contains("InstructionIndex") ? compound.getInt("InstructionIndex") : -1;
        this.remainingDegrees = compound.getDouble("RemainingDegrees");
        this.delayTimer = compound.getInt("DelayTimer");
        this.directionSign = compound.contains("DirectionSign") ? compound.getInt("DirectionSign") : 1;
        this.poweredPreviously = compound.getBoolean("PoweredPreviously");
        this.manualRemainingDegrees = compound.getDouble("ManualRemaining");
        this.manualSign = compound.contains("ManualSign") ? compound.getInt("ManualSign") : 1;
    }

    /**
     * An empty or unknown name falls back to PULSE.
     */
    private static TurntableTriggerMode triggerOrDefault(final String name) {
        for (final TurntableTriggerMode mode : TurntableTriggerMode.values())
            if (mode.name().equals(name))
                return mode;
        return TurntableTriggerMode.PULSE;
    }

    /**
     * Everything {@link #step} needs from the block driving the motion.
     *
     * <p>{@code facingNegative} flips the sign of sequence turns in {@link #advanceTurn}, on top of the
     * runtime direction flag.
     */
    public interface Host extends Turntable {
        float angularPerTick();

        /** Whether sequence turns run in the negative direction. */
        boolean facingNegative();

        float speedOverride();

        /** Whether the block currently receives a redstone signal. */
        boolean neighborSignal();

        void motionChanged();

        void bodiesMoved();
    }
}
