package com.rallarel.loconautics.content.trainmail;

import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * What {@link PostalPlan} reads and does through: the train's cargo, the station network,
 * routing and the messages to players.
 */
public interface PostalWorld<P> {

    /** Whether a postal trip is open. */
    boolean tripped();

    /** The addresses of carried packages matching the regex. */
    List<String> cargoAddresses(String addressRegex);

    /** All stations on the train's network. */
    List<GlobalStation> stations();

    /** The station the train stands at, or null. */
    @Nullable
    GlobalStation here();

    /**
     * Used to inspect station ports for waiting packages.
     */
    MinecraftServer server();

    /** A route to the best of the wanted stations, or null when there is none. */
    @Nullable
    P routeTo(Collection<GlobalStation> wanted);

    /** Reports an address with no reachable accepting station. */
    void cannotDeliver(String address);

    /** The cost from one station to another; a null {@code from} prices from the train itself. Infinite when unreachable. */
    double legCost(@Nullable GlobalStation from, GlobalStation to);

    /**
     * Station ids already announced; backs the once-only warning.
     */
    Set<UUID> warned();

    void sayUnreachable(GlobalStation station);

    default void warnUnreachable(GlobalStation station) {
        // Set.add is false for an id already present, so each station is announced once per set.
        if (warned().add(station.id)) sayUnreachable(station);
    }

    /** Whether both are the same station, by identity or id. */
    static boolean same(@Nullable GlobalStation a, @Nullable GlobalStation b) {
        // Identity also matches two nulls; stations without an id match only themselves.
        return a == b || a != null && b != null && a.id != null && a.id.equals(b.id);
    }

    /** The stations other than the current one holding a waiting package matching the regex. */
    default List<GlobalStation> waitingStations(String addressRegex) {
        List<GlobalStation> out = new ArrayList<>();
        GlobalStation here = here();
        for (GlobalStation station : stations()) {
            // The current station is never a place to fetch from.
            if (same(station, here)) continue;
            if (MailPorts.holdsWaitingPackage(server(), station, addressRegex)) out.add(station);
        }
        return out;
    }
}
