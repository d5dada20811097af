/*
 * Checks that the gauge compat button counts only the scrolls that move its state, marks its hint
 * as seen after the third one and writes it to a file in the config folder, and steps through one
 * state per entry of GaugeCompat.sorted(). The test first records the hint file's lines and
 * whether the config folder existed. In finally it puts them back, or deletes what the run
 * created.
 */
package com.rallarel.loconautics.client.gui.selector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeCompat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** The gauge compat browser of the gauge selector: its list, and the hint it shows until scrolled three times. */
class GaugeCompatButtonTest {

    @Test
    void listsTheReadableModsAndForgetsTheHintAfterThreeScrolls() throws Exception {
        // The test server is brought up before FMLPaths.CONFIGDIR is read.
        TestServer.get();
        Path config = FMLPaths.CONFIGDIR.get();
        Path file = config.resolve("loconautics-seen-hints.txt");
        boolean hadConfig = Files.isDirectory(config);
        // A null here means there was no hint file before the run, and finally uses this to choose
        // between rewriting the file and deleting it.
        List<String> before = Files.exists(file) ? Files.readAllLines(file) : null;
        Files.createDirectories(config);
        // A random name means no earlier run, and no real hint, has already marked this hint as
        // seen.
        String hint = "test_hint_" + UUID.randomUUID().toString().replace("-", "");
        try {
            GaugeCompatButton button = new GaugeCompatButton(0, 0, hint);
            assertFalse(ClientSeenHints.seen(hint));
            // Scrolling past the first entry changes nothing and does not count.
            assertFalse(button.mouseScrolled(1, 1, 0, -1));
            // A positive delta moves to the next entry and returns true, and this is the first
            // scroll that counts.
            assertTrue(button.mouseScrolled(1, 1, 0, 1));
            assertTrue(button.mouseScrolled(1, 1, 0, 1));
            assertFalse(ClientSeenHints.seen(hint), "two scrolls leave the hint on");
            // The third scroll that counts is the one that marks the hint as seen.
            assertTrue(button.mouseScrolled(1, 1, 0, 1));
            assertTrue(ClientSeenHints.seen(hint));
            assertTrue(Files.readAllLines(file).contains(hint), "the seen hint is kept in the config folder");
            // One entry per mod the gauges can read.
            for (int i = 0; i < 20; i++) button.mouseScrolled(1, 1, 0, 1);
            // All 23 forward scrolls stop at the last index, so this holds while the list has at
            // most 24 entries.
            assertEquals(GaugeCompat.sorted().size() - 1, button.getState());
        } finally {
            if (before != null) {
                Files.write(file, before);
            } else {
                Files.deleteIfExists(file);
                if (!hadConfig) Files.deleteIfExists(config);
            }
        }
    }
}
