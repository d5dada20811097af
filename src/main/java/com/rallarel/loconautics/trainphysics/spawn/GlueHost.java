package com.rallarel.loconautics.trainphysics.spawn;

import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.level.block.Rotation;

/**
 * The one shared answer to "which physics body hosts the joined whole" when two bodies are
 * glued: the train body when exactly one of them is a train, otherwise the heavier body.
 */
public final class GlueHost {

    private GlueHost() {
    }

    /**
     * The train body across a weld, or null when the weld does not join exactly one train:
     * either body missing, both bodies untrained, or both trained.
     */
    public static ServerSubLevel trainOf(ServerSubLevel a, ServerSubLevel b) {
        if (a == null || b == null) {
            return null;
        }
        boolean trainA = SableTrainRegistry.bySubLevel(a.getUniqueId()) != null;
        boolean trainB = SableTrainRegistry.bySubLevel(b.getUniqueId()) != null;
        // Two trains, or none, give no single train to host.
        if (trainA == trainB) {
            return null;
        }
        return trainA ? a : b;
    }

    /** Whether the second body goes INTO the first: the first is the train, or, with no single
     *  train between them, the second is strictly lighter. */
    public static boolean secondGoes(ServerSubLevel first, ServerSubLevel second) {
        ServerSubLevel train = trainOf(first, second);
        if (train != null) {
            // If the train is the second body, the second does not go into the first.
            return train == first;
        }
        // Equal masses return false, so the first body goes into the second.
        return second.getMassTracker().getMass() < first.getMassTracker().getMass();
    }

    /** The rotation that undoes {@code rotation}. */
    public static Rotation inverse(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            // NONE and CLOCKWISE_180 are their own inverses.
            default -> rotation;
        };
    }
}
