/*
 * Finds the bodies that make up a train by asking the registered providers which sub-levels each
 * body is coupled or welded to, then walking those links breadth-first. linked() joins what a body
 * reports with what every other sub-level in the level reports about it, so all the walks see
 * links that only one side reports. orderedChain builds the coupled graph, finds its two far ends
 * by measuring distances twice, and lists the cars ring by ring from the end whose id sorts first.
 * The ThisTick variants store one answer per level under every member it covers, shared while the
 * level's game time stays the same. Providers must be registered before any query, or every body
 * stands alone.
 */
package com.rallarel.loconautics.trainphysics;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.coupling.CouplingProvider;
import com.rallarel.loconautics.trainphysics.coupling.TwistLink;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * The cars that make up one train: every sub-level reached from a car through the links the
 * registered {@link CouplingProvider}s report.
 *
 * <p>Coupled links make the chain the cars run in, end to end; welded links add the bodies fixed
 * to a car. The {@code ...ThisTick} queries answer from a cache that lives for one game tick of
 * the level, for callers that ask the same question for every car of a consist.
 */
public final class TrainConsist {

    /**
     * Queries iterate this list while registration may still add to it; the copy-on-write list
     * lets each iteration run over a fixed snapshot without locking.
     */
    private static final List<CouplingProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    /** One level's answers for its current game tick, keyed by every member they cover. */
    private static final class TickCache {
        long gameTime;
        /**
         * Each member of a consist maps to the same set instance, so asking from any car finds the
         * shared answer.
         */
        final Map<UUID, Set<UUID>> connected = new HashMap<>();
        final Map<UUID, List<UUID>> chains = new HashMap<>();
    }

    /**
     * Weak keys let a level's cache be dropped once the level itself is no longer held; every
     * access goes through thisTick, which locks on this map because WeakHashMap is not
     * thread-safe.
     */
    private static final Map<ServerLevel, TickCache> TICK = new WeakHashMap<>();

    private TrainConsist() {
    }

    /** Adds a source of links between sub-levels; run during common setup. */
    public static void registerProvider(CouplingProvider provider) {
        PROVIDERS.add(provider);
    }

    /** The sub-levels directly coupled or welded to this one, without itself. */
    public static Set<UUID> neighbours(ServerLevel level, UUID subLevelId) {
        if (level == null || subLevelId == null) return new LinkedHashSet<>();
        return linked(level, subLevelId, true, true);
    }

    /** Every sub-level of the consist, the start included, in the order they were reached. */
    public static Set<UUID> connectedSubLevels(ServerLevel level, UUID subLevelId) {
        if (subLevelId == null) return new LinkedHashSet<>();
        // Without a level no links can be found, so the consist is just the start.
        if (level == null) return new LinkedHashSet<>(Set.of(subLevelId));
        // Each step of this walk calls neighbours, which scans every sub-level of the level, so
        // the cost grows with consist size times the number of sub-levels.
        return reached(subLevelId, at -> neighbours(level, at));
    }

    /** {@link #connectedSubLevels}, computed once per game tick for the whole consist. Read-only. */
    public static Set<UUID> connectedThisTick(ServerLevel level, UUID subLevelId) {
        // Null arguments bypass the cache and get the plain, mutable answer.
        if (level == null || subLevelId == null) return connectedSubLevels(level, subLevelId);
        return thisTick(level, subLevelId, cache -> cache.connected,
                () -> Collections.unmodifiableSet(connectedSubLevels(level, subLevelId)));
    }

    /**
     * The coupled cars in end-to-end order, this car included. The order does not depend on
     * which member is asked: it starts from the end of the longest run whose id sorts first and
     * follows the couplings outwards. Welded bodies that are not coupled are left out.
     */
    public static List<UUID> orderedChain(ServerLevel level, UUID subLevelId) {
        if (subLevelId == null) return List.of();
        if (level == null) return List.of(subLevelId);
        Map<UUID, Set<UUID>> links = coupledGraph(level, subLevelId);
        // A car with no couplings gives a graph of one node, returned as a one-element list.
        if (links.size() < 2) return new ArrayList<>(links.keySet());
        // The two ends of the longest run; the one whose id sorts first leads, so every member
        // gets the same order.
        UUID far = farthest(links, subLevelId);
        UUID other = farthest(links, far);
        UUID end = far.compareTo(other) <= 0 ? far : other;
        return outwardFrom(links, end);
    }

    /** {@link #orderedChain}, computed once per game tick for the whole chain. Read-only. */
    public static List<UUID> orderedChainThisTick(ServerLevel level, UUID subLevelId) {
        if (level == null || subLevelId == null) return orderedChain(level, subLevelId);
        return thisTick(level, subLevelId, cache -> cache.chains,
                () -> Collections.unmodifiableList(orderedChain(level, subLevelId)));
    }

    /** The chain in order, followed by the consist's other members (bodies welded to a car). */
    public static Iterable<UUID> orderedConsist(ServerLevel level, UUID subLevelId) {
        // The LinkedHashSet keeps the chain's order, and addAll appends only the members not
        // already in it, which are the welded bodies, in the order they were reached.
        Set<UUID> out = new LinkedHashSet<>(orderedChain(level, subLevelId));
        out.addAll(connectedSubLevels(level, subLevelId));
        return out;
    }

    /** Every sub-level rigidly welded to this one, directly or through other welds, without itself. */
    public static Iterable<UUID> weldedSubLevels(ServerLevel level, UUID subLevelId) {
        if (level == null || subLevelId == null) return new LinkedHashSet<>();
        // Only welded links are followed, so a coupled car and whatever is welded to it are not
        // included.
        Set<UUID> seen = reached(subLevelId, at -> linked(level, at, false, true));
        seen.remove(subLevelId);
        return seen;
    }

    /** Hands every twist link this car takes part in, as its providers report them, to {@code links}. */
    public static void twistLinks(ServerLevel level, UUID subLevelId, Consumer<TwistLink> links) {
        if (level == null || subLevelId == null) return;
        for (CouplingProvider provider : PROVIDERS) provider.collectTwistLinks(level, subLevelId, links);
    }

    /** The summed mass of the consist's loaded bodies. */
    public static double totalMass(ServerLevel level, UUID subLevelId) {
        double mass = 0.0;
        for (UUID id : connectedSubLevels(level, subLevelId)) {
            ServerSubLevel sub = SubLevelData.resolve(level, id);
            // Ids that no longer resolve to a loaded body add nothing to the total.
            if (sub != null) mass += subLevelMass(sub);
        }
        return mass;
    }

    /** The body's mass; 0 while its mass is not known. */
    public static double subLevelMass(ServerSubLevel sub) {
        MassData mass = sub == null ? null : sub.getMassTracker();
        // A missing or invalid mass tracker counts as zero, so the total can be low while bodies
        // are still settling their mass.
        return mass == null || mass.isInvalid() ? 0.0 : mass.getMass();
    }

    /** Whether the player is standing on (riding) any body of this sub-level's consist. */
    public static boolean standingOnConsistOf(ServerLevel level, Player player, UUID subLevelId) {
        SubLevel on = player == null ? null : Sable.HELPER.getTrackingSubLevel(player);
        // A player riding nothing gives false; otherwise the whole consist is walked without the
        // tick cache.
        return on != null && connectedSubLevels(level, subLevelId).contains(on.getUniqueId());
    }

    /**
     * The answer of one tick cache table for {@code subLevelId}, computed once per game tick: every
     * member of the answer shares it, so the rest of the consist needs no walk this tick.
     */
    private static <T extends Collection<UUID>> T thisTick(ServerLevel level, UUID subLevelId,
            Function<TickCache, Map<UUID, T>> table, Supplier<T> compute) {
        // The computation runs inside the lock, so two threads asking in the same tick never both
        // walk the same consist.
        synchronized (TICK) {
            Map<UUID, T> answers = table.apply(cache(level));
            T known = answers.get(subLevelId);
            if (known != null) return known;
            T found = compute.get();
            // The computed collection always contains the asked id, so storing it under every
            // member also answers this call next time.
            for (UUID id : found) answers.put(id, found);
            return found;
        }
    }

    /**
     * The sub-levels the providers link directly to {@code at} (coupled, welded or both), without
     * itself: those {@code at} reports and those that report {@code at}, so a link one car reports
     * alone (a sticker names only its partner) joins both cars.
     */
    private static Set<UUID> linked(ServerLevel level, UUID at, boolean coupled, boolean welded) {
        Set<UUID> out = reported(level, at, coupled, welded);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Every sub-level is asked what it reports, so a link known only to the other body still
        // counts; this makes each call cost one provider pass per sub-level.
        if (container != null) for (ServerSubLevel sub : container.getAllSubLevels())
            if (reported(level, sub.getUniqueId(), coupled, welded).contains(at)) out.add(sub.getUniqueId());
        // Removes the body itself in case a provider or a reverse scan names it.
        out.remove(at);
        return out;
    }

    /** The sub-levels the providers report from {@code at}'s own blocks. */
    private static Set<UUID> reported(ServerLevel level, UUID at, boolean coupled, boolean welded) {
        Set<UUID> out = new LinkedHashSet<>();
        for (CouplingProvider provider : PROVIDERS) {
            if (coupled) provider.collectCoupledSubLevels(level, at, out::add);
            if (welded) provider.collectWeldedSubLevels(level, at, out::add);
        }
        return out;
    }

    /** Every sub-level reached from {@code start} through {@code links}, the start included, in the order reached. */
    private static Set<UUID> reached(UUID start, Function<UUID, Set<UUID>> links) {
        Set<UUID> seen = new LinkedHashSet<>();
        seen.add(start);
        Deque<UUID> open = new ArrayDeque<>();
        open.add(start);
        while (!open.isEmpty()) {
            // Polling from the head makes this breadth-first, so nearer bodies come before farther
            // ones in the result.
            for (UUID next : links.apply(open.poll())) {
                if (seen.add(next)) open.add(next);
            }
        }
        return seen;
    }

    private static TickCache cache(ServerLevel level) {
        // The cache is created on first use for a level and holds its maps across calls.
        TickCache cache = TICK.computeIfAbsent(level, l -> new TickCache());
        long now = level.getGameTime();
        // The first access in a new tick clears both tables, so answers never carry over from an
        // earlier tick.
        if (cache.gameTime != now) {
            cache.gameTime = now;
            cache.connected.clear();
            cache.chains.clear();
        }
        return cache;
    }

    /**
     * The coupled links of the chain holding {@code start}, each recorded both ways, so a link
     * reported by only one of its cars still joins them.
     */
    private static Map<UUID, Set<UUID>> coupledGraph(ServerLevel level, UUID start) {
        Map<UUID, Set<UUID>> links = new LinkedHashMap<>();
        links.put(start, new LinkedHashSet<>());
        Deque<UUID> open = new ArrayDeque<>();
        open.add(start);
        while (!open.isEmpty()) {
            UUID at = open.poll();
            // Only coupled links are followed here, so welded bodies never enter the graph.
            for (UUID next : linked(level, at, true, false)) {
                if (!links.containsKey(next)) {
                    links.put(next, new LinkedHashSet<>());
                    open.add(next);
                }
                // Adding both directions makes the graph symmetric; the sets drop the duplicate
                // when both cars report the same link.
                links.get(at).add(next);
                links.get(next).add(at);
            }
        }
        return links;
    }

    /**
     * The graph's nodes in rings of equal distance from {@code from}, nearest ring first; each
     * ring is sorted by id.
     */
    private static List<List<UUID>> rings(Map<UUID, Set<UUID>> links, UUID from) {
        List<List<UUID>> rings = new ArrayList<>();
        Set<UUID> seen = new LinkedHashSet<>();
        seen.add(from);
        // The first ring is the start alone; getOrDefault below keeps a start with no entry from
        // failing.
        List<UUID> ring = List.of(from);
        while (!ring.isEmpty()) {
            rings.add(ring);
            List<UUID> next = new ArrayList<>();
            for (UUID at : ring) {
                for (UUID n : links.getOrDefault(at, Set.of())) {
                    // The seen set gives each node only the ring of its shortest distance, even
                    // when the graph has loops.
                    if (seen.add(n)) next.add(n);
                }
            }
            // Sorting by UUID order makes each ring, and so the tie-break in farthest, the same
            // whichever car was asked.
            next.sort(null);
            ring = next;
        }
        return rings;
    }

    /** The node farthest from {@code from}; the smallest id among equally far ones. */
    private static UUID farthest(Map<UUID, Set<UUID>> links, UUID from) {
        // The loop never adds an empty ring, so the last ring holds at least one node and getFirst
        // is its smallest id.
        return rings(links, from).getLast().getFirst();
    }

    /** Every node by distance from {@code end}, nearest first. */
    private static List<UUID> outwardFrom(Map<UUID, Set<UUID>> links, UUID end) {
        List<UUID> out = new ArrayList<>();
        // Joining the rings in order gives nearest-first, and within one ring ascending id.
        for (List<UUID> ring : rings(links, end)) out.addAll(ring);
        return out;
    }
}
