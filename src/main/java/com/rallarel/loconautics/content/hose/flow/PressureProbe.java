package com.rallarel.loconautics.content.hose.flow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Caches {@link HosePressure#read} for one probe so nothing re-walks the pipes on every call.
 */
public final class PressureProbe {
    private static final int REFRESH_TICKS = 10;

    private HosePressure.Pressure value = HosePressure.Pressure.NONE;
    // Far enough in the past to force a read on first use without overflowing the subtraction
    private long readTick = -4611686018427387904L;

    /**
     * The cached value can be up to REFRESH_TICKS ticks old. The cache ignores the endpoint and
     * side passed in between refreshes, so each probe must serve a single endpoint and side.
     */
    public HosePressure.Pressure read(Level level, BlockPos endpoint, Direction inputSide) {
        long now = level.getGameTime();
        if (now - readTick >= REFRESH_TICKS) {
            value = HosePressure.read(level, endpoint, inputSide);
            readTick = now;
        }
        return value;
    }
}
