/*
 * Drives the "/dbgloco knuckle" command through the test server and reads KnuckleTuning's static
 * fields, which persist across tests in the same process until the final "reset" restores the
 * defaults.
 */
package com.rallarel.loconautics.content.knuckle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.TestServer;
import org.junit.jupiter.api.Test;

class KnuckleTuningTest {
    @Test
    void knuckleTuningCommandSetsReportsAndResets() {
        // The reply echoes the new value with three decimals.
        assertEquals("[knuckle] hitbox = 2.250", TestServer.run("/dbgloco knuckle hitbox 2.25").get(0));
        assertEquals(2.25, KnuckleTuning.connectDistance);
        assertEquals("[knuckle] open = 2.500", TestServer.run("/dbgloco knuckle open").get(0));
        // An argument of 7 leaves connectDistance as it was, as the next assertion shows.
        TestServer.run("/dbgloco knuckle hitbox 7");
        assertEquals(2.25, KnuckleTuning.connectDistance);

        TestServer.run("/dbgloco knuckle close 2.5");
        // close at or past open turns the clip into a step at the close gap
        assertEquals(KnuckleTuning.CLIP_LENGTH, KnuckleTuning.clipForGap(2.5));
        // With close set to 2.5, a gap of 2.5 still gets the full clip, while 2.51 gets none: the
        // clip has become a step.
        assertEquals(0f, KnuckleTuning.clipForGap(2.51));

        TestServer.run("/dbgloco knuckle reset");
        assertEquals(KnuckleTuning.DEFAULT_CONNECT_DISTANCE, KnuckleTuning.connectDistance);
        assertEquals(KnuckleTuning.DEFAULT_MATE_CLOSE_GAP, KnuckleTuning.mateCloseGap);
        // After reset, the default gaps give a gap of 2.275 a clip of 1.0, within 1e-4.
        assertEquals(1.0f, KnuckleTuning.clipForGap(2.275), 1e-4);
    }
}
