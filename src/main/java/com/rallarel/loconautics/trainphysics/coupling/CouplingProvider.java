package com.rallarel.loconautics.trainphysics.coupling;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

/**
 * Declares that Sable sub-levels which aren't in a contraption together belong to one train.
 */
public interface CouplingProvider {

    /** Report coupled neighbours of {@code subLevelId} via {@code neighbours.accept(otherId)}. */
    void collectCoupledSubLevels(ServerLevel level, UUID subLevelId, Consumer<UUID> neighbours);

    /** Report sub-levels rigidly welded to {@code subLevelId}. */
    default void collectWeldedSubLevels(ServerLevel level, UUID subLevelId, Consumer<UUID> neighbours) {}

    /** Report the twist links {@code subLevelId} takes part in. */
    default void collectTwistLinks(ServerLevel level, UUID subLevelId, Consumer<TwistLink> links) {}
}
