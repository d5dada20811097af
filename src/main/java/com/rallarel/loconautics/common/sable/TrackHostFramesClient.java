/*
 * Holds the client's copy of host frame poses and finds the pose that applies to a track node.
 * replace swaps in an immutable copy and bumps version so callers can spot changes; poseAt scans a
 * single snapshot and returns the first frame whose dimension and inclusive chunk bounds hold the
 * node.
 */
package com.rallarel.loconautics.common.sable;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.List;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side set of host frame poses. Replaced wholesale; {@link #version()} increases on
 * every replacement.
 */
public final class TrackHostFramesClient {

    private static volatile List<FramePose> frames = List.of();
    private static volatile int version;

    private TrackHostFramesClient() {}

    public static void replace(List<FramePose> next) {
        // List.copyOf makes an unmodifiable copy, so later edits to next never reach readers; it
        // rejects null elements.
        frames = List.copyOf(next);
        version++;
    }

    public static void clear() {
        replace(List.of());
    }

    public static int version() {
        return version;
    }

    public static List<FramePose> frames() {
        return frames;
    }

    /** The pose of the frame containing {@code node}, or {@code null}. */
    @Nullable
    public static Pose3dc poseAt(@Nullable TrackNodeLocation node) {
        // Read the volatile field once so a concurrent replace cannot swap the list mid-scan.
        List<FramePose> snapshot = frames;
        if (node == null || node.dimension == null || snapshot.isEmpty()) {
            return null;
        }
        // Halve, floor, then shift by 4: x=100 gives 50, chunk 3; x=-1 gives -0.5, floor -1, chunk
        // -1.
        int cx = Mth.floor(node.getX() / 2.0) >> 4;
        int cz = Mth.floor(node.getZ() / 2.0) >> 4;
        for (FramePose frame : snapshot) {
            if (!frame.dimension().equals(node.dimension.location())) continue;
            if (cx >= frame.minChunkX() && cx <= frame.maxChunkX()
                    && cz >= frame.minChunkZ() && cz <= frame.maxChunkZ()) {
                return frame.pose();
            }
        }
        return null;
    }
}
