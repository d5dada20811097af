package com.rallarel.loconautics.content.trainmail;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.trains.station.GlobalPackagePort;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Decides the next move of a postal schedule entry: delivering carried packages to stations
 * whose ports accept their address, or fetching packages waiting at other stations, and
 * returning to a post office when done.
 */
public final class PostalPlan {

    /** Above this many candidate stations, the stops are chosen by greedy cover instead of subset search. */
    private static final int MAX_COVER_CANDIDATES = 12;
    private PostalPlan() {}

    /**
     * Heads for the first leg of the cheapest tour covering one reachable accepting station per
     * carried address. Addresses with no reachable accepting station are reported; with nothing
     * left to deliver the train idles or finishes at the post office.
     */
    public static <P> Step<P> deliver(PostalWorld<P> world, String address, String post) {
        String postRegex = PostRows.stationRegex(post);
        List<String> carried = world.cargoAddresses(PostRows.nameRegex(address));
        if (carried.isEmpty()) return idle(world, postRegex, false);
        GlobalStation here = world.here();
        PostalRoute route = new PostalRoute(world, offices(world, postRegex));
        List<List<GlobalStation>> fewest = new ArrayList<>();
        // Each distinct address is one need, kept in first-seen order, so an address carried in
        // several packages is reported at most once.
        for (String carriedAddress : new LinkedHashSet<>(carried)) {
            // Copied because unreachable stations are removed next; the current station is never a
            // candidate.
            List<GlobalStation> accepting = new ArrayList<>(accepting(world, carriedAddress, here));
            accepting.removeIf(station -> !route.reachable(station));
            if (accepting.isEmpty()) {
                world.cannotDeliver(carriedAddress);
                continue;
            }
            fewest.add(accepting);
        }
        // A null route (no path to the chosen first stop) falls through to finishing, like having
        // nothing deliverable.
        P toDeliver = fewest.isEmpty() ? null : firstLeg(world, route, fewestStops(route, fewest));
        // Only the first leg is routed; the next plan recomputes the tour from wherever the train
        // then stands.
        if (toDeliver != null) return new Step<>(Kind.GO, toDeliver, true, true);
        return finish(world, postRegex, false);
    }

    /**
     * Heads for the first leg of the cheapest tour over the other non-office stations holding
     * waiting packages for the address. Unreachable ones are warned about and skipped; with none
     * left the train idles, depositing when it finishes.
     */
    public static <P> Step<P> fetch(PostalWorld<P> world, String address, String post) {
        String postRegex = PostRows.stationRegex(post);
        PostalRoute route = new PostalRoute(world, offices(world, postRegex));
        List<GlobalStation> stops = new ArrayList<>();
        for (GlobalStation station : world.waitingStations(PostRows.nameRegex(address))) {
            // The current station and post offices are never fetch stops.
            if (PostalWorld.same(station, world.here()) || isOffice(station, postRegex)) continue;
            if (!route.reachable(station)) {
                world.warnUnreachable(station);
                continue;
            }
            stops.add(station);
        }
        P toFetch = stops.isEmpty() ? null : firstLeg(world, route, stops);
        if (toFetch != null) return new Step<>(Kind.GO, toFetch, true, true);
        // The deposit flag reaches finish only when a trip is open.
        return idle(world, postRegex, true);
    }

    /**
     * Whether the entry still has business at the station: a waiting package to fetch there,
     * or a carried package one of its ports accepts.
     */
    public static <P> boolean stillNeeded(PostalWorld<P> world, PostalEntry entry, GlobalStation stopped) {
        String addressRegex = PostRows.nameRegex(entry.loconautics$address());
        // A fetch entry is needed only where a package waits; a delivery entry, where any port
        // takes a carried address.
        if (!entry.loconautics$delivers()) return MailPorts.holdsWaitingPackage(world.server(), stopped, addressRegex);
        for (String address : world.cargoAddresses(addressRegex)) {
            for (GlobalPackagePort port : stopped.connectedPorts.values()) {
                if (PackageItem.matchAddress(address, port.address)) return true;
            }
        }
        return false;
    }

    /**
     * Nothing to do: finishes if a trip is open, otherwise skips without a post office, waits
     * at one, or heads to one.
     */
    private static <P> Step<P> idle(PostalWorld<P> world, @Nullable String postRegex, boolean deposit) {
        // An open trip is closed rather than left idling.
        if (world.tripped()) return finish(world, postRegex, deposit);
        if (postRegex == null) return new Step<>(Kind.SKIP, null, false, false);
        // Already at an office with nothing to do: stay there.
        if (isPostOffice(world.here(), postRegex)) return new Step<>(Kind.WAIT, null, false, false);
        P home = routeToPostOffice(world, postRegex);
        return home == null ? new Step<>(Kind.FAILED, null, false, false) : new Step<>(Kind.GO, home, true, false);
    }

    /** Ends the trip: heads to a post office, or skips when there is none or the train is already at one. */
    private static <P> Step<P> finish(PostalWorld<P> world, @Nullable String postRegex, boolean deposit) {
        // Finishing at an office needs no move.
        if (postRegex == null || isPostOffice(world.here(), postRegex))
            return new Step<>(Kind.SKIP, null, false, false);
        P home = routeToPostOffice(world, postRegex);
        // FAILED keeps the trip flag as it was, so an open trip stays open.
        return home == null ? new Step<>(Kind.FAILED, null, false, world.tripped())
                : new Step<>(Kind.GO, home, false, true, deposit);
    }

    @Nullable
    private static <P> P routeToPostOffice(PostalWorld<P> world, String postRegex) {
        List<GlobalStation> offices = new ArrayList<>();
        for (GlobalStation station : offices(world, postRegex)) {
            // The current station is excluded so the route always leaves it.
            if (!PostalWorld.same(station, world.here())) offices.add(station);
        }
        return offices.isEmpty() ? null : world.routeTo(offices);
    }

    /** The stations whose name matches the post regex. */
    private static <P> List<GlobalStation> offices(PostalWorld<P> world, @Nullable String postRegex) {
        List<GlobalStation> offices = new ArrayList<>();
        if (postRegex == null) return offices;
        for (GlobalStation station : world.stations()) {
            if (station.name.matches(postRegex)) offices.add(station);
        }
        return offices;
    }

    /** A route to the first stop of the cheapest order over the stops. */
    @Nullable
    private static <P> P firstLeg(PostalWorld<P> world, PostalRoute route, List<GlobalStation> stops) {
        // Stops is non-empty here, and both orderings return every stop, so index 0 exists.
        GlobalStation first = route.cheapest(stops).stops().get(0);
        return world.routeTo(List.of(first));
    }

    /**
     * The smallest set of stations covering every need, the cheapest tour among sets of that
     * size; greedy cover when there are too many candidates.
     */
    private static List<GlobalStation> fewestStops(PostalRoute route,
                                                   List<List<GlobalStation>> needs) {
        List<GlobalStation> candidates = new ArrayList<>();
        for (List<GlobalStation> accepting : needs) {
            for (GlobalStation station : accepting) {
                if (!contains(candidates, station)) candidates.add(station);
            }
        }
        // Subset search would try up to 2^n subsets, each priced by an ordering search.
        if (candidates.size() > MAX_COVER_CANDIDATES) return greedyCover(candidates, needs);
        List<GlobalStation> best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        // Stops at the first size with any covering subset, so fewer stops beat a cheaper tour
        // with more.
        for (int size = 1; size <= candidates.size() && best == null; size++) {
            for (List<GlobalStation> subset : subsets(candidates, size)) {
                if (!covers(subset, needs)) continue;
                // Even an infinite first cost is taken, because best is still null.
                double cost = route.cheapest(subset).cost();
                // Strict less-than keeps the earlier subset on equal cost.
                if (best == null || cost < bestCost) {
                    best = subset;
                    bestCost = cost;
                }
            }
        }
        // The full candidate list covers every non-empty need.
        return best == null ? candidates : best;
    }

    /** Greedy set cover: repeatedly picks the station covering the most remaining needs, first one on ties. */
    private static List<GlobalStation> greedyCover(List<GlobalStation> candidates,
                                                   List<List<GlobalStation>> needs) {
        List<List<GlobalStation>> left = new ArrayList<>(needs);
        List<GlobalStation> chosen = new ArrayList<>();
        while (!left.isEmpty()) {
            // Starts below zero so some candidate is always picked; each remaining need lists at
            // least one candidate, so the pick covers one and the loop ends.
            GlobalStation best = candidates.get(0);
            long bestCount = -1;
            for (GlobalStation candidate : candidates) {
                // Example: needs {A,B}, {B,C}, {C} give B two, so B is chosen, then C.
                long matched = left.stream().filter(accepting -> contains(accepting, candidate)).count();
                if (matched > bestCount) {
                    bestCount = matched;
                    best = candidate;
                }
            }
            chosen.add(best);
            GlobalStation pick = best;
            left.removeIf(accepting -> contains(accepting, pick));
        }
        return chosen;
    }

    private static boolean covers(List<GlobalStation> subset, List<List<GlobalStation>> needs) {
        for (List<GlobalStation> accepting : needs) {
            if (subset.stream().noneMatch(station -> contains(accepting, station))) return false;
        }
        return true;
    }

    private static boolean contains(List<GlobalStation> stations, GlobalStation station) {
        return stations.stream().anyMatch(other -> PostalWorld.same(other, station));
    }

    /**
     * Every combination of the given size in list order: 4 stations, size 2, give 6.
     */
    private static List<List<GlobalStation>> subsets(List<GlobalStation> all, int size) {
        List<List<GlobalStation>> out = new ArrayList<>();
        collect(all, size, 0, new ArrayList<>(), out);
        return out;
    }

    private static void collect(List<GlobalStation> all, int size, int from,
                                List<GlobalStation> picked, List<List<GlobalStation>> out) {
        if (picked.size() == size) {
            // Copied because picked is reused by the recursion.
            out.add(new ArrayList<>(picked));
            return;
        }
        for (int i = from; i < all.size(); i++) {
            picked.add(all.get(i));
            collect(all, size, i + 1, picked, out);
            // Undoes the pick so the next index starts from the same prefix.
            picked.remove(picked.size() - 1);
        }
    }

    private static boolean isOffice(GlobalStation station, @Nullable String postRegex) {
        return postRegex != null && station.name.matches(postRegex);
    }

    /** Plans the entry as a delivery or a fetch. */
    public static <P> Step<P> plan(PostalWorld<P> world, PostalEntry entry) {
        return entry.loconautics$delivers()
                ? deliver(world, entry.loconautics$address(), entry.loconautics$post())
                : fetch(world, entry.loconautics$address(), entry.loconautics$post());
    }

    /** Whether the station can be skipped: the entry has no business there and its plan goes elsewhere. */
    public static <P> boolean canSkip(PostalWorld<P> world, PostalEntry entry, GlobalStation next) {
        // Calling plan may report undeliverable addresses and unreachable stations as a side
        // effect.
        return !stillNeeded(world, entry, next) && plan(world, entry).kind() == Kind.GO;
    }

    private static boolean isPostOffice(@Nullable GlobalStation station, String postRegex) {
        return station != null && station.name.matches(postRegex);
    }

    /** The stations other than {@code here} with a port accepting the address. */
    private static <P> List<GlobalStation> accepting(PostalWorld<P> world, String address,
                                                     @Nullable GlobalStation here) {
        List<GlobalStation> out = new ArrayList<>();
        for (GlobalStation station : world.stations()) {
            // With no current station nothing is excluded.
            if (PostalWorld.same(station, here)) continue;
            for (GlobalPackagePort port : station.connectedPorts.values()) {
                if (PackageItem.matchAddress(address, port.address)) {
                    out.add(station);
                    // One matching port is enough; the station is listed once.
                    break;
                }
            }
        }
        return out;
    }

    /** What {@link #plan} decided. */
    public enum Kind {
        SKIP,
        WAIT,
        GO,
        FAILED
    }

    /** A kind plus, when it is GO, where to, with the trip flags to set. */
    public record Step<P>(Kind kind, @Nullable P path, boolean repeat, boolean tripped, boolean deposit) {
        /**
         * Deposit defaults to false.
         */
        public Step(Kind kind, @Nullable P path, boolean repeat, boolean tripped) {
            this(kind, path, repeat, tripped, false);
        }

        @Nullable
        public P path() {
            return path;
        }
    }
}
