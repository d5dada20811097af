package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.content.schedule.LocomotiveHardware;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * CC:Tweaked peripheral exposing the shaft {@link
 * TransmissionBlockEntity} as {@code loconautics:transmission}, so a
 * computer can read its power level, shaft speeds, direction, frequency
 * selections and whether the computer drive is engaged.
 *
 * <p>This peripheral is stateless and cached per block entity (see
 * {@link #of}), so it remembers nothing between calls.
 */
public class TransmissionPeripheral implements IPeripheral {

    /**
     * Weak keys, so the cache never keeps a removed block entity alive. Values are weak too, since
     * each peripheral holds its block entity. It is only touched from main-thread calls.
     */
    private static final Map<TransmissionBlockEntity, WeakReference<TransmissionPeripheral>> CACHE =
            new WeakHashMap<>();

    private final TransmissionBlockEntity transmission;

    private TransmissionPeripheral(TransmissionBlockEntity transmission) {
        this.transmission = transmission;
    }

    public static TransmissionPeripheral of(TransmissionBlockEntity transmission) {
        // Repeated lookups for one block entity return the same peripheral object.
        WeakReference<TransmissionPeripheral> ref = CACHE.get(transmission);
        TransmissionPeripheral peripheral = ref == null ? null : ref.get();
        if (peripheral == null) {
            peripheral = new TransmissionPeripheral(transmission);
            CACHE.put(transmission, new WeakReference<>(peripheral));
        }
        return peripheral;
    }

    @Override
    public String getType() { return "loconautics:transmission"; }

    @Override
    public boolean equals(IPeripheral other) {
        // Two peripherals are equal only when they wrap the very same block entity object.
        return other instanceof TransmissionPeripheral p && p.transmission == transmission;
    }

    @Override
    public void attach(IComputerAccess computer) { }

    @Override
    public void detach(IComputerAccess computer) { }

    // ── Reads ────────────────────────────────────────────────────────────────

    /** The transmission's power level. */
    @LuaFunction(mainThread = true)
    public final int getPower() {
        return transmission.getPower();
    }

    /** The shaft rate the gear is heading for. */
    @LuaFunction(mainThread = true)
    public final double getTargetRpm() {
        return transmission.getTargetRpm();
    }

    /** The input shaft speed. */
    @LuaFunction(mainThread = true)
    public final double getInputRpm() {
        return transmission.getSpeed();
    }

    /** Whether the transmission reverses its output. */
    @LuaFunction(mainThread = true)
    public final boolean isReversed() {
        return transmission.isReversed();
    }

    /**
     * The RPM at the output face, the face opposite the source: the input speed
     * times the gear's modifier toward it. {@code 0} while no source is seen.
     */
    @LuaFunction(mainThread = true)
    public final double getOutputRpm() {
        // Returns early so getSourceFacing is never read while there is no source.
        if (!transmission.hasSource()) return 0.0D;
        Direction output = transmission.getSourceFacing().getOpposite();
        // For example, an input of 64 RPM with a modifier of 2 toward the output face gives 128.
        return transmission.getSpeed() * transmission.getRotationSpeedModifier(output);
    }

    /**
     * The two direction frequency items, as registry ids
     * ({@code ""} for an empty slot).
     */
    @LuaFunction(mainThread = true)
    public final Map<String, String> getDirectionFrequency() {
        return frequency(transmission.getDirFreqFirst(), transmission.getDirFreqSecond());
    }

    /**
     * The two speed frequency items, as registry ids
     * ({@code ""} for an empty slot).
     */
    @LuaFunction(mainThread = true)
    public final Map<String, String> getSpeedFrequency() {
        return frequency(transmission.getSpeedFreqFirst(), transmission.getSpeedFreqSecond());
    }

    /**
     * Whether a computer drives the transmission right now.
     */
    @LuaFunction(mainThread = true)
    public final boolean isComputerControlled() {
        return transmission.isComputerDriven();
    }

    /** Whether the drivetrain check finds the transmission connected. */
    @LuaFunction(mainThread = true)
    public final boolean isConnected() throws LuaException {
        return connection().ok();
    }

    /**
     * The full drivetrain check report; {@link #isConnected} is this read
     * collapsed to a boolean.
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> getConnection() throws LuaException {
        return CcDrivetrain.report(connection());
    }

    private LocomotiveHardware.Drivetrain connection() throws LuaException {
        // Every call runs a fresh check, so isConnected and getConnection each do their own check
        // and can disagree if the drivetrain changes in between.
        return CcDrivetrain.check(transmission.getLevel(), transmission.getBlockPos());
    }

    // ── Shared ───────────────────────────────────────────────────────────────

    private static Map<String, String> frequency(ItemStack first, ItemStack second) {
        // Both keys are always present; the map cannot be changed.
        return Map.of("first", idOf(first), "second", idOf(second));
    }

    private static String idOf(ItemStack stack) {
        // An empty slot reports "" rather than the registry id of an empty stack.
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

}
