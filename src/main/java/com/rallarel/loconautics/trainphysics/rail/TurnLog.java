package com.rallarel.loconautics.trainphysics.rail;

import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Numbered log of the track nodes a train turned at, in the order they were met.
 */
public final class TurnLog {

    /**
     * Keyed by sequence number. A HashMap keeps no order, so pruning compares keys instead.
     */
    private final Map<Long, TrackNode> crumbs = new HashMap<>();
    /**
     * Next number to hand out. Numbers run consecutively from the last clear and are not reused
     * until then.
     */
    private long head;

    /** Logs a node and returns the sequence number it was given. */
    public long record(TrackNode node) {
        crumbs.put(head, node);
        // Post-increment, so the first node after a clear is numbered 0.
        return head++;
    }

    /** The node logged under a sequence number, or {@code null} if there is none. */
    public TrackNode at(long seq) {
        // A node logged or remapped as null also reads back as null, the same as a missing number.
        return crumbs.get(seq);
    }

    /** What the next logged node would be numbered. */
    public long head() {
        return head;
    }

    /** Drops every entry numbered below {@code seq}. */
    public void pruneBelow(long seq) {
        // A seq above head empties the log, but numbering carries on from head.
        crumbs.keySet().removeIf(key -> key < seq);
    }

    /** Replaces every logged node with what {@code live} maps it to. */
    public void remap(UnaryOperator<TrackNode> live) {
        crumbs.replaceAll((seq, node) -> live.apply(node));
    }

    /** Drops everything and restarts numbering at zero. */
    public void clear() {
        crumbs.clear();
        // Numbers handed out earlier can now name newly logged nodes.
        head = 0;
    }
}
