/*
 * Tests how AxleGearing.solve shares one kinetic network's free capacity among the engines on it.
 * Two loads on network 7 must not count each other's use as foreign load, and a load with no
 * network gets the direct gearing. Results come back in the same order as the input list.
 */
package com.rallarel.loconautics.trainphysics.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AxleGearingTest {

    @Test
    void enginesOnOneNetworkShareItsFreeCapacityWithoutCountingEachOther() {
        // Two engines on network 7 use 100 each of 1000 capacity; 300 more is foreign load.
        // Free capacity is 1000 - 300 = 700; full-RPM stress is 2 * 1 * 256 = 512.
        AxleGearing.Load a = new AxleGearing.Load(7L, 1000, 500, 100, 1, AxleGearing.MAX_GEAR);
        AxleGearing.Load b = new AxleGearing.Load(7L, 1000, 500, 100, 1, 0);
        AxleGearing.Load loose = new AxleGearing.Load(null, 0, 0, 0, 1, 5);
        AxleGearing.Gearing[] out = AxleGearing.solve(List.of(a, b, loose), 1.0, 8.0);
        // 95 % of the 700 free over the 512 full-RPM stress gives 665 / 512 ≈ 1.299, which lies
        // inside the 1.0 to 8.0 bounds passed to solve.
        double max = 0.95 * 700 / 512;
        assertEquals(max, out[0].maxRatio(), 1e-9);
        // Asking for the top gear gives a ratio held at the capacity cap.
        assertEquals(max, out[0].ratio(), 1e-9);
        // Gear 0 gives the lower bound of 1.0 that was passed to solve.
        assertEquals(1.0, out[1].ratio(), 1e-9);
        assertEquals(AxleGearing.Gearing.DIRECT, out[2]);
    }
}
