package com.rallarel.loconautics.common;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * One family of detachable connectors. The registry passes each detach request to
 * every family; each answers for its own connectors. Returns the number of
 * connectors released.
 */
@FunctionalInterface
public interface ConnectorDetacher {

    /**
     * Zero when this family holds no connector on that sub level.
     */
    int detachAll(ServerLevel level, UUID subLevelId);

    /**
     * Undo the coupling between one pair of adjacent cars. Returns true when this
     * family split the pair, defaulting to not handled so a family with no such
     * coupling leaves it to one that has it.
     */
    default boolean decoupleBetween(ServerLevel level, UUID subA, UUID subB) {
        return false;
    }
}
