/*
 * Runs the debug command and checks the flag in PortalTrace: with true or false the command sets
 * the trace, and with no argument it flips it. due(key, tick, interval) is true only while the
 * trace is on, and at most once per interval for each key. Here 100 is due, 119 is not, and 120 is
 * due again. Setting the trace once more drops the stored stamps, so 121 is due at once. The
 * after-each hook turns the trace off.
 */
package com.rallarel.loconautics.trainphysics.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PortalTraceTest {

    @AfterEach
    void off() {
        TestServer.run("/dbgloco portal trace false");
    }

    @Test
    void portalTraceCommandSetsOrTogglesTheTrace() {
        assertEquals(List.of("portal trace on"), TestServer.run("/dbgloco portal trace true"));
        assertTrue(PortalTrace.on());
        assertEquals(List.of("portal trace off"), TestServer.run("/dbgloco portal trace"));
        assertFalse(PortalTrace.on());
        assertEquals(List.of("portal trace on"), TestServer.run("/dbgloco portal trace"));
        assertTrue(PortalTrace.on());
    }

    @Test
    void traceLinesAreRateLimitedPerKeyOnlyWhileOnAndAToggleStartsAfresh() {
        Object key = new Object();
        // Forced off first, so the first check does not depend on what ran before.
        TestServer.run("/dbgloco portal trace false");
        assertFalse(PortalTrace.due(key, 100, 20), "nothing is due while the trace is off");
        TestServer.run("/dbgloco portal trace true");
        assertTrue(PortalTrace.due(key, 100, 20));
        assertFalse(PortalTrace.due(key, 119, 20));
        assertTrue(PortalTrace.due(key, 120, 20));
        TestServer.run("/dbgloco portal trace true");
        assertTrue(PortalTrace.due(key, 121, 20), "setting the trace drops the old stamps");
    }
}
