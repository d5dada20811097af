/*
 * Ticks the server 22 times with a 60 ms sleep after each tick, so TickMeter sees wall-clock gaps
 * of at least 60 ms, a rate below 17 ticks per second (1000 / 60 is about 16.7), and work time
 * that leaves out the sleep.
 */
package com.rallarel.loconautics.foundation.debug;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import org.junit.jupiter.api.Test;

class TickMeterTest {

    @Test
    void serverTicksSpacedOutShowAsLongGapsAndLowerTps() throws InterruptedException {
        TestServer.get();
        for (int i = 0; i < 22; i++) {
            TestServer.tick(1);
            // The sleep falls outside the tick, so it widens the gap but not the measured work.
            Thread.sleep(60);
        }
        assertTrue(TickMeter.gapMs() >= 60, "gap " + TickMeter.gapMs());
        assertTrue(TickMeter.tps() < 17, "tps " + TickMeter.tps());
        assertTrue(TickMeter.workMs() < TickMeter.gapMs(), "the work is the tick alone, without the wait");
    }
}
