/*
 * Exposes one firebox block entity to ComputerCraft as a peripheral whose Lua functions are
 * getters run on the main thread. of() hands out at most one live peripheral per firebox: the
 * WeakHashMap key is the block entity and the value is a weak reference, so a peripheral no
 * computer holds can be collected and is rebuilt on the next lookup. equals compares the wrapped
 * block entity by identity.
 */
package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;

import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * CC peripheral exposing a firebox's state to Lua. All methods run on the server thread.
 */
public class FireboxPeripheral implements IPeripheral {
    /**
     * Both key and value are held weakly, so this cache keeps neither the block entity nor its
     * peripheral alive.
     */
    private static final Map<FireboxBlockEntity, WeakReference<FireboxPeripheral>> CACHE = new WeakHashMap<>();

    private final FireboxBlockEntity firebox;

    private FireboxPeripheral(FireboxBlockEntity firebox) {
        this.firebox = firebox;
    }

    public static FireboxPeripheral of(FireboxBlockEntity firebox) {
        WeakReference<FireboxPeripheral> ref = CACHE.get(firebox);
        // A cleared weak reference counts the same as a missing entry and leads to a new
        // peripheral.
        FireboxPeripheral peripheral = ref == null ? null : ref.get();
        if (peripheral == null) {
            peripheral = new FireboxPeripheral(firebox);
            CACHE.put(firebox, new WeakReference<>(peripheral));
        }
        return peripheral;
    }

    @Override
    public String getType() {
        return "loconautics:firebox";
    }

    @Override
    public boolean equals(IPeripheral other) {
        // Identity comparison: two peripherals are equal only when they wrap the very same block
        // entity object.
        return other instanceof FireboxPeripheral p && p.firebox == firebox;
    }

    @Override
    public void attach(IComputerAccess computer) {}

    @Override
    public void detach(IComputerAccess computer) {}

    @LuaFunction(mainThread = true)
    public final boolean isValid() {
        return firebox.isDisplayValid();
    }

    @LuaFunction(mainThread = true)
    public final boolean isIgnited() {
        return firebox.isIgnited();
    }

    @LuaFunction(mainThread = true)
    public final String getState() {
        // The enum constant name in lower case, e.g. a constant IGNITED would read as "ignited".
        return firebox.getBoilerState().name().toLowerCase();
    }

    @LuaFunction(mainThread = true)
    public final int getLevel() {
        return firebox.getDisplayLevel();
    }

    @LuaFunction(mainThread = true)
    public final int getMaxLevel() {
        return firebox.getDisplayMaxLevel();
    }

    @LuaFunction(mainThread = true)
    public final double getPressure() {
        return firebox.getDisplayPressure();
    }

    @LuaFunction(mainThread = true)
    public final double getTemperature() {
        // Returns the firebox's temperature fraction, not a temperature in degrees.
        return firebox.temperatureFraction();
    }

    @LuaFunction(mainThread = true)
    public final int getFuelSeconds() {
        return firebox.getDisplayRemaining();
    }

    @LuaFunction(mainThread = true)
    public final int getWater() {
        return firebox.getDisplayWater();
    }

    @LuaFunction(mainThread = true)
    public final int getWaterCapacity() {
        return firebox.getWaterCapacity();
    }

    @LuaFunction(mainThread = true)
    public final double getOutputSu() {
        return firebox.getDisplaySu();
    }

    @LuaFunction(mainThread = true)
    public final double getMaxSu() {
        return firebox.getDisplayMaxSu();
    }

    // Stress currently demanded by the bogeys.
    @LuaFunction(mainThread = true)
    public final double getBogeyPower() {
        return firebox.getDisplayBogeyDemand();
    }
}
