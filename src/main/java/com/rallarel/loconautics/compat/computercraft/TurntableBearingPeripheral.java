package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstruction;
import com.rallarel.loconautics.common.turntable.sequence.TurntableInstructionType;
import com.rallarel.loconautics.common.turntable.sequence.TurntableSpeedModifier;
import com.rallarel.loconautics.common.turntable.sequence.TurntableTriggerMode;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code loconautics:turntable_bearing} peripheral: assemble the plate, read
 * and command the heading, and configure the sequence. Every function runs on the
 * main thread and throws when the bearing is gone.
 */
public class TurntableBearingPeripheral implements IPeripheral {

    /**
     * One peripheral per bearing, so equality and caching follow the block entity.
     */
    private static final Map<TurntableBearingBlockEntity, WeakReference<TurntableBearingPeripheral>> CACHE = new WeakHashMap<>();

    private final TurntableBearingBlockEntity bearing;

    private TurntableBearingPeripheral(TurntableBearingBlockEntity bearing) {
        this.bearing = bearing;
    }

    /**
     * The peripheral for {@code bearing}; one object per bearing.
     */
    public static TurntableBearingPeripheral of(TurntableBearingBlockEntity bearing) {
        // The cache hands back the existing wrapper for the same bearing while it is still in use,
        // so repeated wraps share one object.
        WeakReference<TurntableBearingPeripheral> ref = CACHE.get(bearing);
        TurntableBearingPeripheral peripheral = ref == null ? null : ref.get();
        if (peripheral == null) {
            peripheral = new TurntableBearingPeripheral(bearing);
            CACHE.put(bearing, new WeakReference<>(peripheral));
        }
        return peripheral;
    }

    @Override
    public String getType() {
        return "loconautics:turntable_bearing";
    }

    @Override
    public boolean equals(IPeripheral other) {
        // Equality is by bearing identity, so ComputerCraft treats two wrappers of the same
        // bearing as one peripheral.
        return other instanceof TurntableBearingPeripheral p && p.bearing == bearing;
    }

    /**
     * Every Lua function goes through this check first, so a peripheral left over from a broken or
     * unloaded bearing throws instead of acting on a dead block entity.
     */
    private TurntableBearingBlockEntity live() throws LuaException {
        if (bearing.isRemoved() || bearing.getLevel() == null) {
            throw new LuaException("the turntable bearing is gone, it was broken or unloaded");
        }
        return bearing;
    }

    private TurntableBearingBlockEntity assembled() throws LuaException {
        TurntableBearingBlockEntity be = live();
        if (!be.isAssembled()) {
            throw new LuaException("the turntable is not assembled, call assemble() first");
        }
        return be;
    }

    /**
     * The guards stack in order: live, then assembled, then not schedule-driven. The first failing
     * one supplies the error text.
     */
    private TurntableBearingBlockEntity commandable() throws LuaException {
        TurntableBearingBlockEntity be = assembled();
        if (be.turntableScheduleDriven()) {
            throw new LuaException("the turntable is in schedule mode, the train router owns the plate");
        }
        return be;
    }

    // ------------------------------------------------------------------ contraption

    /**
     * Whether the machine is currently assembled. @return true when assembled
     */
    @LuaFunction(mainThread = true)
    public boolean isAssembled() throws LuaException {
        return live().isAssembled();
    }

    /**
     * Assemble the plate; throws with the assembly error when it fails.
     * @return true once it is up, false when it was already up or did not take
     */
    @LuaFunction(mainThread = true)
    public boolean assemble() throws LuaException {
        TurntableBearingBlockEntity be = live();
        // An already assembled plate is left untouched, and the call reports false.
        if (be.isAssembled()) {
            return false;
        }
        be.assemble();
        // Assembly failures are recorded on the block entity rather than thrown, so the stored
        // exception is checked and rethrown as Lua text.
        if (be.getLastAssemblyException() != null) {
            throw new LuaException(assemblyErrorText(be.getLastAssemblyException()));
        }
        // This can still be false with no error recorded, so callers should test the result.
        return be.isAssembled();
    }

    /**
     * Disassemble back to the placed block. @return true when it was up
     */
    @LuaFunction(mainThread = true)
    public boolean disassemble() throws LuaException {
        TurntableBearingBlockEntity be = live();
        if (!be.isAssembled()) {
            return false;
        }
        be.disassemble();
        return true;
    }

    /**
     * The last assembly failure as text, null when there is none.
     * @return the error or null
     */
    @LuaFunction(mainThread = true)
    public String getAssemblyError() throws LuaException {
        AssemblyException exception = live().getLastAssemblyException();
        return exception == null ? null : assemblyErrorText(exception);
    }

    private static String assemblyErrorText(AssemblyException exception) {
        // Uses the failure's text component as plain text.
        return exception.component.getString();
    }

    // ------------------------------------------------------------------ motion

    /**
     * The bearing's commanded heading, normalized to 0 up to 360 no matter how many
     * turns it has accumulated.
     * @return the heading in degrees
     */
    @LuaFunction(mainThread = true)
    public double getAngle() throws LuaException {
        return normalize(live().getTargetAngleDegrees());
    }

    /**
     * Turn a relative number of degrees. Fails when not assembled or while a
     * schedule drives the plate.
     * @param degrees the turn
     */
    @LuaFunction(mainThread = true)
    public void turnBy(double degrees) throws LuaException {
        commandable().turnBy(degrees);
    }

    /**
     * Turn to an absolute heading. Fails when not assembled or while a schedule
     * drives the plate.
     * @param degrees the heading, 0 to 360
     */
    @LuaFunction(mainThread = true)
    public void turnTo(double degrees) throws LuaException {
        commandable().turnTo(degrees);
    }

    /**
     * Stop the plate where it is.
     */
    @LuaFunction(mainThread = true)
    public void stop() throws LuaException {
        live().stopTurning();
    }

    /**
     * Whether a manual turn is carrying the plate round. @return true while turning
     */
    @LuaFunction(mainThread = true)
    public boolean isTurning() throws LuaException {
        return live().isTurning();
    }

    /**
     * Whether the plate is settled and no turn is in progress. @return true at rest
     */
    @LuaFunction(mainThread = true)
    public boolean isSettled() throws LuaException {
        // Settled alone is not enough; an active manual turn also counts as not at rest.
        return live().turntableSettled() && !live().isTurning();
    }

    /**
     * Degrees left in the manual turn in progress. @return the remaining turn
     */
    @LuaFunction(mainThread = true)
    public double getRemainingDegrees() throws LuaException {
        return live().remainingManualDegrees();
    }

    // ------------------------------------------------------------------ power

    /**
     * The plate's own rotation speed.
     * @return RPM
     */
    @LuaFunction(mainThread = true)
    public double getSpeed() throws LuaException {
        return live().getPlateSpeed();
    }

    /**
     * The speed the bearing reads from its kinetic source.
     *
     * @return RPM
     */
    @LuaFunction(mainThread = true)
    public double getCogSpeed() throws LuaException {
        return live().getCogSpeed();
    }

    /**
     * The plate-speed override; 0 means none is set.
     *
     * @return the override, in RPM
     */
    @LuaFunction(mainThread = true)
    public double getSpeedOverride() throws LuaException {
        return live().getSpeedOverride();
    }

    /**
     * Set the plate-speed override; 0 clears it.
     *
     * @param rpm the override, in RPM
     */
    @LuaFunction(mainThread = true)
    public void setSpeedOverride(double rpm) throws LuaException {
        // Lua numbers are doubles and the bearing stores a float, so precision beyond float is
        // lost. 0 clears the override.
        live().setSpeedOverride((float) rpm);
    }

    /**
     * Clear the plate-speed override.
     */
    @LuaFunction(mainThread = true)
    public void clearSpeedOverride() throws LuaException {
        // Same effect as setSpeedOverride(0).
        live().setSpeedOverride(0f);
    }

    /**
     * The stress the bearing is billed for. @return SU
     */
    @LuaFunction(mainThread = true)
    public double getStress() throws LuaException {
        return live().billedStress();
    }

    /**
     * Degrees the plate turns each tick at the current feed. @return the rate
     */
    @LuaFunction(mainThread = true)
    public double getDegreesPerTick() throws LuaException {
        return live().degreesPerTick();
    }

    /**
     * Whether redstone is powering the turntable. @return true when powered
     */
    @LuaFunction(mainThread = true)
    public boolean isPowered() throws LuaException {
        return live().turntablePowered();
    }

    // ------------------------------------------------------------------ position

    /**
     * The bearing's facing, in lower case. @return the facing
     */
    @LuaFunction(mainThread = true)
    public String getFacing() throws LuaException {
        // The facing name is lower-cased with the root locale so the result does not depend on the
        // server's language settings.
        return live().getBlockState().getValue(DirectionalKineticBlock.FACING).getName()
                .toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The bearing's position. @return a position table
     */
    @LuaFunction(mainThread = true)
    public Map<String, Integer> getPos() throws LuaException {
        return vec(live().getBlockPos());
    }

    /**
     * The plate's position, null when there is none. @return a block table or nil
     */
    @LuaFunction(mainThread = true)
    public Map<String, Integer> getPlatePos() throws LuaException {
        // The block entity may have no plate position; that comes back as nil.
        BlockPos platePos = live().getPlatePos();
        return platePos == null ? null : vec(platePos);
    }

    /**
     * The UUID of the sub-level carrying the plate, null when there is none. @return the UUID string or nil
     */
    @LuaFunction(mainThread = true)
    public String getSubLevelId() throws LuaException {
        UUID id = live().getSubLevelID();
        return id == null ? null : id.toString();
    }

    /**
     * The plate's axis position in world space; requires assembly. @return a position table of world coordinates
     */
    @LuaFunction(mainThread = true)
    public Map<String, Double> getAxisPos() throws LuaException {
        // The axis exists only while assembled, so this throws rather than returning nil.
        return vec(assembled().turntableAxisWorld());
    }

    /**
     * The plate's world-space spin axis; requires assembly. @return a direction table of world space
     */
    @LuaFunction(mainThread = true)
    public Map<String, Double> getAxisNormal() throws LuaException {
        // Requires assembly, like getAxisPos.
        return vec(assembled().turntableAxisNormal());
    }

    // ------------------------------------------------------------------ sequence

    /**
     * The sequence, in order, as tables with type, speed and value keys. @return the instruction list
     */
    @LuaFunction(mainThread = true)
    public List<Map<String, Object>> getInstructions() throws LuaException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (TurntableInstruction instruction : live().getInstructions()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            // Names are lower-cased here and matched ignoring case when read back. A table from
            // getInstructions can therefore be passed straight to setInstructions.
            entry.put("type", instruction.type.name().toLowerCase(java.util.Locale.ROOT));
            entry.put("speed", instruction.modifier.name().toLowerCase(java.util.Locale.ROOT));
            entry.put("value", instruction.value);
            out.add(entry);
        }
        return out;
    }

    /**
     * Replace the sequence with up to five instruction tables, read until the first
     * gap. An empty list is rejected.
     * @param arguments the instruction tables, from the first
     */
    @LuaFunction(mainThread = true)
    public void setInstructions(IArguments arguments) throws LuaException {
        Map<?, ?> table = arguments.getTable(0);
        List<TurntableInstruction> parsed = new ArrayList<>();
        // Only the first five entries are read. Anything past the fifth, or past the first nil, is
        // dropped without an error.
        for (int i = 1; i <= 5; i++) {
            // ComputerCraft hands Lua tables over with numeric keys as Doubles, so an Integer key
            // would never match and every list would look empty.
            Object raw = table.get((double) i);
            if (raw == null) {
                break;
            }
            // Entry numbers in messages are 1-based, matching the Lua list.
            if (!(raw instanceof Map<?, ?> entry)) {
                throw new LuaException("instruction " + i + " must be a table");
            }
            parsed.add(parseInstruction(i, entry));
        }
        // An empty list is rejected, so the bearing always keeps at least one instruction from
        // this path.
        if (parsed.isEmpty()) {
            throw new LuaException("the instruction list is empty, pass at least one instruction");
        }
        // Every entry is parsed and checked before this call, so a bad or missing entry throws and
        // leaves the current sequence as it was.
        live().applyConfiguration(parsed);
    }

    private static TurntableInstruction parseInstruction(int index, Map<?, ?> entry) throws LuaException {
        TurntableInstructionType type = lookup(TurntableInstructionType.class, entry.get("type"),
                "instruction " + index + " needs a type");
        // A missing speed means FORWARD. When present, it is matched by name like the type.
        TurntableSpeedModifier modifier = entry.get("speed") == null ? TurntableSpeedModifier.FORWARD
                : lookup(TurntableSpeedModifier.class, entry.get("speed"), "");
        // A missing or non-numeric value falls back to the type's default. A fractional value is
        // truncated, so 90.7 becomes 90.
        int value = entry.get("value") instanceof Number number ? number.intValue() : type.defaultValue;
        return new TurntableInstruction(type, modifier, value);
    }

    /**
     * Matches an enum constant by name, ignoring case. A string that names no constant throws with
     * the list of valid names. A non-string value, including nil, throws with the given message.
     */
    private static <E extends Enum<E>> E lookup(Class<E> clazz, Object name, String missing) throws LuaException {
        if (name instanceof String text) {
            for (E value : clazz.getEnumConstants()) {
                if (value.name().equalsIgnoreCase(text)) {
                    return value;
                }
            }
            throw new LuaException("\"" + text + "\" is not one of " + names(clazz));
        }
        throw new LuaException(missing);
    }

    private static <E extends Enum<E>> String names(Class<E> clazz) {
        StringBuilder builder = new StringBuilder();
        for (E value : clazz.getEnumConstants()) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(value.name().toLowerCase(java.util.Locale.ROOT));
        }
        return builder.toString();
    }

    /**
     * The trigger mode. @return the mode name
     */
    @LuaFunction(mainThread = true)
    public String getTrigger() throws LuaException {
        return live().getTrigger().name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Set the trigger mode by name, ignoring case.
     * @param mode the new mode
     */
    @LuaFunction(mainThread = true)
    public void setTrigger(String mode) throws LuaException {
        TurntableTriggerMode trigger = lookup(TurntableTriggerMode.class, mode, "mode must be a string");
        live().setTrigger(trigger);
    }

    /**
     * Run the sequence from the first instruction. Fails when not assembled or while
     * a schedule drives the plate.
     */
    @LuaFunction(mainThread = true)
    public void runSequence() throws LuaException {
        // Index 0 is the first instruction.
        commandable().runInstruction(0);
    }

    /**
     * Carry on from the next instruction. Fails when no sequence is running, when not
     * assembled or while a schedule drives the plate.
     */
    @LuaFunction(mainThread = true)
    public void resume() throws LuaException {
        TurntableBearingBlockEntity be = commandable();
        int current = be.getCurrentInstruction();
        // A negative index means no sequence is running. Resuming from there would restart at
        // index 0 instead of failing.
        if (current < 0) {
            throw new LuaException("no sequence is running, call runSequence() first");
        }
        // Indices here are 0-based, so this runs the step after the one in progress.
        be.runInstruction(current + 1);
    }

    /**
     * Abort any sequence and stop, leaving the trigger where it is.
     */
    @LuaFunction(mainThread = true)
    public void cancelSequence() throws LuaException {
        // This calls the same stopTurning as stop(), and the trigger mode is not changed.
        live().stopTurning();
    }

    /**
     * The sequence position: 0 when idle, 1 while running the first step, 2 the
     * second, and so on.
     * @return the position
     */
    @LuaFunction(mainThread = true)
    public int getCurrentInstruction() throws LuaException {
        // The block entity reports -1 when idle and a 0-based index otherwise. Adding one gives
        // Lua 0 for idle and 1 for the first step.
        return live().getCurrentInstruction() + 1;
    }

    /**
     * Whether a sequence is running. @return true while running
     */
    @LuaFunction(mainThread = true)
    public boolean isRunningSequence() throws LuaException {
        return live().getCurrentInstruction() >= 0;
    }

    /**
     * Send the turntable a redstone update, as if its redstone input had changed.
     * @param powered whether the input is powered
     */
    @LuaFunction(mainThread = true)
    public void pulse(boolean powered) throws LuaException {
        live().onRedstoneUpdate(powered);
    }

    // ------------------------------------------------------------------ trains

    /**
     * Whether a schedule is driving the plate, which locks out turnBy, turnTo,
     * runSequence and resume.
     * @return true while schedule-driven
     */
    @LuaFunction(mainThread = true)
    public boolean isScheduleDriven() throws LuaException {
        return live().turntableScheduleDriven();
    }

    /**
     * Whether a train is standing on the plate right now. @return true when occupied
     */
    @LuaFunction(mainThread = true)
    public boolean isOccupied() throws LuaException {
        return TurntableRegistry.trainOnPlate(live().getSubLevelID());
    }

    /**
     * Whether the plate is aligned. @return true when aligned
     */
    @LuaFunction(mainThread = true)
    public boolean isAligned() throws LuaException {
        return live().turntableAligned();
    }

    /**
     * The track location the plate is lining up with. @return a position table or nil
     */
    @LuaFunction(mainThread = true)
    public Map<String, Double> getAlignTarget() throws LuaException {
        TrackNodeLocation target = live().turntableAlignTarget();
        // No target comes back as nil.
        return target == null ? null : vec(target.getLocation());
    }

    /**
     * Clear the plate's alignment.
     */
    @LuaFunction(mainThread = true)
    public void clearAlignment() throws LuaException {
        live().turntableClearAlignment();
    }

    /**
     * Every readable field in one table, for a dashboard that wants them all once.
     * @return a table of state
     */
    @LuaFunction(mainThread = true)
    public Map<String, Object> getState() throws LuaException {
        // Each getter re-runs its own guards. Only getters that work on an unassembled bearing are
        // included, so this call fails only when the bearing is gone. The error entry holds null
        // when there is no failure.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("assembled", isAssembled());
        out.put("angle", getAngle());
        out.put("turning", isTurning());
        out.put("settled", isSettled());
        out.put("powered", isPowered());
        out.put("speed", getSpeed());
        out.put("cogSpeed", getCogSpeed());
        out.put("speedOverride", getSpeedOverride());
        out.put("stress", getStress());
        out.put("degreesPerTick", getDegreesPerTick());
        out.put("remaining", getRemainingDegrees());
        out.put("trigger", getTrigger());
        out.put("instruction", getCurrentInstruction());
        out.put("scheduleDriven", isScheduleDriven());
        out.put("occupied", isOccupied());
        out.put("aligned", isAligned());
        out.put("error", getAssemblyError());
        return out;
    }

    /** Wrap a degree value into the 0 to 360 span. */
    private static double normalize(double degrees) {
        // Java's % keeps the sign of the dividend, so negative headings need the shift. For
        // example, -90 % 360 is -90, which becomes 270, and 725 wraps to 5.
        double wrapped = degrees % 360.0;
        return wrapped < 0 ? wrapped + 360.0 : wrapped;
    }

    /**
     * Block positions stay integers; the Vec3 overload below returns doubles for world
     * coordinates.
     */
    private static Map<String, Integer> vec(BlockPos pos) {
        Map<String, Integer> out = new HashMap<>();
        out.put("x", pos.getX());
        out.put("y", pos.getY());
        out.put("z", pos.getZ());
        return out;
    }

    private static Map<String, Double> vec(Vec3 vec) {
        Map<String, Double> out = new HashMap<>();
        out.put("x", vec.x);
        out.put("y", vec.y);
        out.put("z", vec.z);
        return out;
    }
}
