package com.rallarel.loconautics.compat.computercraft;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;

import java.util.Map;

/**
 * Lua handle for one carriage of a train. Every call is delegated to the train peripheral by the
 * carriage's index.
 */
public class CarriageHandle {
    /**
     * No carriage object is held: each call passes the index to the train peripheral, so a handle
     * always reads the train as it is at call time.
     */
    private final LoconauticsTrainPeripheral train;
    private final int index;

    /**
     * Package-private, so handles are only made inside this package.
     */
    CarriageHandle(LoconauticsTrainPeripheral train, int index) {
        this.train = train;
        this.index = index;
    }

    /**
     * Unlike the other calls, this one is not marked mainThread: it reads only a final field and
     * needs no game state.
     */
    @LuaFunction
    public final int getIndex() { return index; }

    /** Length of the carriage. Delegates to {@link LoconauticsTrainPeripheral#getCarriageLength(int)}. */
    @LuaFunction(mainThread = true)
    public final double getLength() throws LuaException { return train.getCarriageLength(index); }

    /** Width of the carriage. Delegates to {@link LoconauticsTrainPeripheral#getCarriageWidth(int)}. */
    @LuaFunction(mainThread = true)
    public final double getWidth() throws LuaException { return train.getCarriageWidth(index); }

    /** Height of the carriage. Delegates to {@link LoconauticsTrainPeripheral#getCarriageHeight(int)}. */
    @LuaFunction(mainThread = true)
    public final double getHeight() throws LuaException { return train.getCarriageHeight(index); }

    /** Block count of the carriage. Delegates to {@link LoconauticsTrainPeripheral#getCarriageBlockCount(int)}. */
    @LuaFunction(mainThread = true)
    public final int getBlockCount() throws LuaException { return train.getCarriageBlockCount(index); }

    /** Item count, optionally for one item id. Delegates to
     *  {@link LoconauticsTrainPeripheral#carriageItemCount(int, String)}. */
    @LuaFunction(mainThread = true)
    public final int getItemCount(IArguments args) throws LuaException {
        // A missing or nil first argument becomes null, the unfiltered count. A non-string
        // argument makes optString throw a LuaException.
        return train.carriageItemCount(index, args.optString(0).orElse(null));
    }

    /** Fluid amount, optionally for one fluid id. Delegates to
     *  {@link LoconauticsTrainPeripheral#carriageFluidAmount(int, String)}. */
    @LuaFunction(mainThread = true)
    public final int getFluidAmount(IArguments args) throws LuaException {
        // As in getItemCount, null stands for no fluid filter.
        return train.carriageFluidAmount(index, args.optString(0).orElse(null));
    }

    /** Stored items of the carriage. Delegates to {@link LoconauticsTrainPeripheral#getCarriageItems(int)}. */
    @LuaFunction(mainThread = true)
    public final Map<String, Integer> getItems() throws LuaException { return train.getCarriageItems(index); }

    /** Item capacity of the carriage. Delegates to {@link LoconauticsTrainPeripheral#getCarriageItemCapacity(int)}. */
    @LuaFunction(mainThread = true)
    public final int getItemCapacity() throws LuaException { return train.getCarriageItemCapacity(index); }

    /** Stored fluids of the carriage. Delegates to {@link LoconauticsTrainPeripheral#getCarriageFluids(int)}. */
    @LuaFunction(mainThread = true)
    public final Map<String, Map<String, Integer>> getFluids() throws LuaException { return train.getCarriageFluids(index); }

    /** Fluid capacity of the carriage. Delegates to {@link LoconauticsTrainPeripheral#getCarriageFluidCapacity(int)}. */
    @LuaFunction(mainThread = true)
    public final int getFluidCapacity() throws LuaException { return train.getCarriageFluidCapacity(index); }

    /** Passenger count. Delegates to {@link LoconauticsTrainPeripheral#getCarriagePassengerCount(int)}. */
    @LuaFunction(mainThread = true)
    public final int getPassengerCount() throws LuaException { return train.getCarriagePassengerCount(index); }

    /** Whether the carriage has passengers. Delegates to {@link LoconauticsTrainPeripheral#getCarriageHasPassengers(int)}. */
    @LuaFunction(mainThread = true)
    public final boolean hasPassengers() throws LuaException { return train.getCarriageHasPassengers(index); }
}
