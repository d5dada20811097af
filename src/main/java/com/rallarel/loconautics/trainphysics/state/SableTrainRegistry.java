/*
 * Keeps the server's live trains in two static concurrent maps: one by train id, which is the
 * source of truth, and one from each car's sub-level id to its train. register and remove keep the
 * two maps in step by instance identity. bySubLevel checks every index hit against the train's
 * current car and the id map, and rebuilds the whole index once when the hit is stale or missing.
 */
package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.trainphysics.SableTrain;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live trains of the server, by train id and by the sub-level of their car.
 *
 * <p>A train's car can change sub-level ({@link SableTrain#replaceCar}, {@link SableTrain#reshape}),
 * so the sub-level index is checked on every lookup and rebuilt when it no longer matches.
 */
public final class SableTrainRegistry {

    /**
     * Instances are compared with == against this map, so a re-registered train with an equal id
     * counts as a different train.
     */
    private static final Map<UUID, SableTrain> TRAINS = new ConcurrentHashMap<>();

    /** Car sub-level id to train; may lag behind a car change until the next lookup. */
    private static final Map<UUID, SableTrain> BY_SUB_LEVEL = new ConcurrentHashMap<>();

    private SableTrainRegistry() {
    }

    /** Adds a train, replacing any train registered under the same id. */
    public static void register(SableTrain train) {
        SableTrain old = TRAINS.put(train.id(), train);
        // The old instance's index entries are dropped, so no lookup returns it any more.
        if (old != null && old != train) BY_SUB_LEVEL.values().removeIf(t -> t == old);
        // A train without a car gets no index entry here; it becomes findable by sub-level only
        // once it has a car and a later lookup runs reindex.
        UUID sub = subLevelOf(train);
        if (sub != null) BY_SUB_LEVEL.put(sub, train);
    }

    /** Drops the train with this id; an unknown id does nothing. */
    public static void remove(UUID trainId) {
        // ConcurrentHashMap rejects null keys and would throw, so a null id is turned away first;
        // get does the same.
        if (trainId == null) return;
        SableTrain gone = TRAINS.remove(trainId);
        if (gone != null) BY_SUB_LEVEL.values().removeIf(t -> t == gone);
    }

    public static SableTrain get(UUID trainId) {
        return trainId == null ? null : TRAINS.get(trainId);
    }

    /**
     * The train whose car is this sub-level, or null. A stale or missing index entry triggers one
     * rebuild from the trains' current cars before giving up.
     */
    public static SableTrain bySubLevel(UUID subLevelId) {
        if (subLevelId == null) return null;
        SableTrain hit = BY_SUB_LEVEL.get(subLevelId);
        // A hit counts only while the train's car is still on this sub-level and its id still maps
        // to this very instance. Example: a car moved from sub-level A to B leaves A pointing at
        // the train until the reindex below drops it.
        if (hit != null && subLevelId.equals(subLevelOf(hit)) && TRAINS.get(hit.id()) == hit) return hit;
        // A miss costs one pass over every train and still returns null when no car is on this
        // sub-level.
        reindex();
        return BY_SUB_LEVEL.get(subLevelId);
    }

    /**
     * Every registered train, as a read-only live view. Callers that register or remove while
     * walking it copy it first.
     */
    public static Collection<SableTrain> all() {
        return Collections.unmodifiableCollection(TRAINS.values());
    }

    /** Forgets every train; run when the server stops so a next session starts empty. */
    static void clear() {
        TRAINS.clear();
        BY_SUB_LEVEL.clear();
    }

    private static void reindex() {
        // Entries are put before stale ones are dropped, so a lookup from another thread never
        // sees the index half empty.
        for (SableTrain train : TRAINS.values()) {
            UUID sub = subLevelOf(train);
            if (sub != null) BY_SUB_LEVEL.put(sub, train);
        }
        // Drops entries whose train was removed or replaced, and entries whose train's car now
        // sits on another sub-level.
        BY_SUB_LEVEL.entrySet().removeIf(e -> TRAINS.get(e.getValue().id()) != e.getValue()
                || !e.getKey().equals(subLevelOf(e.getValue())));
    }

    private static UUID subLevelOf(SableTrain train) {
        // A train without a car yields null, and callers skip indexing it.
        return train.car() == null ? null : train.car().subLevelId();
    }
}
