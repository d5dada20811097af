/*
 * Running /dbgloco steer trace twice turns SteerTrace over and back, each time replying with the
 * new state, so the test ends in whatever state it started.
 */
package com.rallarel.loconautics.foundation.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.TestServer;
import java.util.List;
import org.junit.jupiter.api.Test;

class SteerTraceTest {

    @Test
    void steerTraceCommandTogglesTheTrace() {
        boolean was = SteerTrace.enabled();
        // The expected reply is worked out from the starting state: off becomes "on", and on
        // becomes "off".
        List<String> first = TestServer.run("/dbgloco steer trace");
        assertEquals(List.of("steer trace " + (was ? "off" : "on")), first);
        assertEquals(!was, SteerTrace.enabled());
        assertEquals(List.of("steer trace " + (was ? "on" : "off")), TestServer.run("/dbgloco steer trace"));
        assertEquals(was, SteerTrace.enabled());
    }
}
