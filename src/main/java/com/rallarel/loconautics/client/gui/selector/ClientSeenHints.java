package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.LoconauticsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Tracks which selector hints the player has already seen, in a small file in the config folder.
 */
public final class ClientSeenHints {

    /**
     * Null until first use. It is then filled once from the file and kept in memory from then on.
     */
    private static Set<String> seen;

    private ClientSeenHints() {
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("loconautics-seen-hints.txt");
    }

    private static Set<String> load() {
        if (seen == null) {
            seen = new HashSet<>();
            try {
                if (Files.exists(file())) {
                    // One hint id per line.
                    seen.addAll(Files.readAllLines(file()));
                }
            } catch (IOException e) {
                //an unreadable hints file is only logged; the hints then show again
                LoconauticsConstants.LOGGER.warn("could not read the seen hints file", e);
            }
        }
        return seen;
    }

    public static boolean seen(String id) {
        return load().contains(id);
    }

    public static void markSeen(String id) {
        // add returns false for an id already seen, so repeated marks skip the file write.
        if (!load().add(id)) {
            return;
        }
        try {
            // Rewrites the whole set each time. If saving fails, the id stays marked in memory
            // only.
            Files.write(file(), List.copyOf(seen));
        } catch (IOException e) {
            LoconauticsConstants.LOGGER.warn("could not save the seen hints file", e);
        }
    }
}
