package com.rallarel.loconautics.common;

import com.rallarel.loconautics.LoconauticsConstants;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

/**
 * Registry of detachable-connector families.
 */
public final class ConnectorDetachers {

    /** Copy-on-write so handlers can be registered while others iterate. */
    private static final List<ConnectorDetacher> HANDLERS = new CopyOnWriteArrayList<>();

    private ConnectorDetachers() {
    }

    /** Add a connector family; null is ignored. */
    public static void register(ConnectorDetacher handler) {
        if (handler != null) {
            // Duplicates are not checked: a handler registered twice runs twice per request, and
            // its releases count twice.
            HANDLERS.add(handler);
        }
    }

    /**
     * Release every detachable connector touching {@code subLevelId} via each registered
     * family, returning the total released. A handler that throws has its failure logged and skipped.
     */
    public static int detachAll(ServerLevel level, UUID subLevelId) {
        if (subLevelId == null) {
            // A null id returns 0 before any handler is asked.
            return 0;
        }
        int released = 0;
        // The loop walks a snapshot, so a handler added mid-loop is only seen on the next call.
        for (ConnectorDetacher handler : HANDLERS) {
            try {
                released += handler.detachAll(level, subLevelId);
            } catch (RuntimeException failure) {
                LoconauticsConstants.LOGGER.error(
                        "[trainlookup] detach handler failed for sub level {}", subLevelId, failure);
            }
        }
        return released;
    }

    /**
     * Undo the coupling between the adjacent pair {@code subA}/{@code subB} via each
     * registered family, true when any family split it. A handler that throws has its
     * failure logged and skipped, so one bad family cannot block the rest.
     */
    public static boolean decoupleBetween(ServerLevel level, UUID subA, UUID subB) {
        boolean split = false;
        for (ConnectorDetacher handler : HANDLERS) {
            try {
                // The non-short-circuit |= means every family is asked, even after one has already
                // split the pair.
                split |= handler.decoupleBetween(level, subA, subB);
            } catch (RuntimeException failure) {
                LoconauticsConstants.LOGGER.error(
                        "[maneuver] decouple handler failed for {} and {}", subA, subB, failure);
            }
        }
        return split;
    }
}
