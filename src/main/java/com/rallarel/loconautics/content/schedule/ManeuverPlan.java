package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.common.turntable.TurntableRegistry;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A list of signed moves for a train, walked one leg at a time. Pure data.
 */
final class ManeuverPlan {
    /**
     * One planned move: the signed distance, the turntable exit it rides (null for a plain move),
     * and whether it is a reversal.
     */
    record Leg(int rel, @Nullable TurntableRegistry.Exit hop, boolean reversal) {}

    private final List<Leg> legs = new ArrayList<>();
    private int index;

    /** The signed distance for the current leg, or 0 once every leg is spent. */
    int currentRel() {
        // A leg with zero distance reads the same as a spent plan.
        return index < legs.size() ? legs.get(index).rel() : 0;
    }

    /** Advances past a finished leg. */
    void advance() {
        // There is no bound here, so index may pass the end. currentRel then gives 0 and place
        // pads the list.
        index++;
    }

    /** True when the hop's moving head is its entry head. */
    static boolean backsOut(TurntableRegistry.Exit hop) {
        return hop.movingHead().equals(hop.entryHead());
    }

    /**
     * Records a move of {@code rel} at the current leg, optionally via the {@code hop} turntable
     * exit, and for a hop appends the follow-up leg.
     */
    void record(@Nullable TurntableRegistry.Exit hop, int rel) {
        // Recording replaces the rest of the plan, and any later legs are dropped.
        place(new Leg(rel, hop, false));
        if (hop == null) return;
        // A non-entry hop that backs out flips the direction of the follow-up move.
        int after = !hop.entry() && backsOut(hop) ? -rel : rel;
        // For example, rel 5 on a non-entry hop that backs out leaves a leg of 5 via the hop,
        // followed by -5.
        legs.add(new Leg(after, null, false));
    }

    /**
     * Records a reversal of {@code rel} at the current leg, followed by a leg of {@code -rel}.
     *
     * @see #record(TurntableRegistry.Exit, int)
     */
    void recordReversal(int rel) {
        place(new Leg(rel, null, true));
        legs.add(new Leg(-rel, null, false));
    }

    /** Writes the leg at the current index, padding up to it and dropping every later leg. */
    private void place(Leg leg) {
        while (legs.size() <= index) legs.add(leg);
        // Padding slots hold copies of the new leg, so index 2 on an empty list gives three
        // copies.
        legs.set(index, leg);
        while (legs.size() > index + 1) legs.remove(legs.size() - 1);
    }

    /** The legs with the current one in brackets. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < legs.size(); i++) {
            Leg leg = legs.get(i);
            // Only the sign is printed, and 0 prints as minus. e marks an entry hop, b a hop that
            // backs out, and s any other hop.
            out.append(i == index ? "[" : "")
               .append(leg.rel() > 0 ? "+" : "-")
               .append(leg.reversal() ? "r" : "")
               .append(leg.hop() == null ? "" : (leg.hop().entry() ? "e" : backsOut(leg.hop()) ? "b" : "s"))
               .append(i == index ? "]" : "")
               .append(i + 1 < legs.size() ? " " : "");
        }
        return out.toString();
    }
}
