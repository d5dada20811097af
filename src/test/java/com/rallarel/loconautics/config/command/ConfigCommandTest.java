/*
 * Drives the /dbgloco config and /dbgloco configreset commands through the test server and
 * compares the returned chat lines exactly. It then reads LoconauticsConfig to confirm that a
 * value really changed or stayed put. Commands name a value as a group and then a key, here track
 * and derailment_bufferStopSpeed. The config is shared state, so an AfterEach hook puts the buffer
 * stop speed back to 2.0, the default every listing expects.
 */
package com.rallarel.loconautics.config.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.config.LoconauticsConfig;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /dbgloco config and /dbgloco configreset on a server config value. */
class ConfigCommandTest {
    /**
     * Group and key joined by a space, so appending a value or word forms a complete command.
     */
    private static final String KEY = "track derailment_bufferStopSpeed";

    @AfterEach
    void restore() {
        // Runs even after a failed assertion, so a 3.5 or 7 set by one test never reaches the
        // next.
        LoconauticsConfig.BUFFER_STOP_SPEED.set(2.0);
    }

    @Test
    void configListsSetsAndResetsAValue() {
        List<String> listing = TestServer.run("/dbgloco config track");
        assertEquals("[config] track keys:", listing.get(0));
        // The listing is searched, not indexed, since only the header line has a fixed place.
        assertTrue(listing.contains("derailment_bufferStopSpeed [Double] current:2.0 default:2.0"), listing.toString());

        assertEquals(List.of("[config] track derailment_bufferStopSpeed set to 3.5"), TestServer.run("/dbgloco config " + KEY + " 3.5"));
        assertEquals(3.5, LoconauticsConfig.BUFFER_STOP_SPEED.get());
        assertEquals(List.of("derailment_bufferStopSpeed [Double] current:3.5 default:2.0"), TestServer.run("/dbgloco config " + KEY));

        // The word default in place of a number resets just this key and reports the default it
        // went back to.
        assertEquals(List.of("[config] track derailment_bufferStopSpeed reset to default: 2.0"), TestServer.run("/dbgloco config " + KEY + " default"));
        assertEquals(2.0, LoconauticsConfig.BUFFER_STOP_SPEED.get());
    }

    @Test
    void badValuesAndNamesAreRefusedAndChangeNothing() {
        // 500 lies outside the reported 0.0 to 100.0 range and is refused outright; the value
        // check after all five commands shows nothing was clamped or stored.
        assertEquals(List.of("[config] 500 is out of range (allowed 0.0 to 100.0)"), TestServer.run("/dbgloco config " + KEY + " 500"));
        assertEquals(List.of("[config] invalid value \"fast\" for type Double"), TestServer.run("/dbgloco config " + KEY + " fast"));
        assertEquals(List.of("[config] invalid value \"yes\" for type Boolean"),
                TestServer.run("/dbgloco config track derailment_derailAtTrackEnd yes"));
        // Group names must match exactly: tracks is not track.
        assertEquals(List.of("[config] unknown group \"tracks\""), TestServer.run("/dbgloco config tracks"));
        assertEquals(List.of("[config] unknown key \"nope\" in track"), TestServer.run("/dbgloco config track nope 1"));
        assertEquals(2.0, LoconauticsConfig.BUFFER_STOP_SPEED.get());
        assertTrue(LoconauticsConfig.DERAIL_AT_TRACK_END.get());
    }

    @Test
    void configResetPromptsThenResetsNonDefaultValues() {
        // Moves the value off its default so configreset has something to reset.
        TestServer.run("/dbgloco config " + KEY + " 7");

        // Without a trailing word, configreset only prompts, showing old -> new. The following
        // cancel leaves 7.0 in place.
        List<String> prompt = TestServer.run("/dbgloco configreset " + KEY);
        assertEquals(List.of("[config] Reset track derailment_bufferStopSpeed?", "derailment_bufferStopSpeed 7.0 -> 2.0", "[Yes] | [No]"), prompt);
        assertEquals(List.of("[config] Reset cancelled."), TestServer.run("/dbgloco configreset " + KEY + " cancel"));
        assertEquals(7.0, LoconauticsConfig.BUFFER_STOP_SPEED.get());

        // With no key, the command lists every non-default value with its group prefix and ends on
        // the yes/no line.
        List<String> all = TestServer.run("/dbgloco configreset");
        assertTrue(all.contains("track derailment_bufferStopSpeed [Double] current:7.0 default:2.0"), all.toString());
        assertEquals("[Yes]  -  [No]", all.get(all.size() - 1));
        List<String> done = TestServer.run("/dbgloco configreset confirm");
        // The count is matched as any positive number because other values in the shared server
        // may also be off default.
        assertTrue(done.get(0).matches("\\[config\\] Reset [1-9]\\d* value\\(s\\) to default\\."), done.toString());
        assertEquals(2.0, LoconauticsConfig.BUFFER_STOP_SPEED.get());
        // Resetting a key that is already at its default is reported instead of done again.
        assertEquals(List.of("[config] derailment_bufferStopSpeed is already at default (2.0)"), TestServer.run("/dbgloco configreset " + KEY));
    }
}
