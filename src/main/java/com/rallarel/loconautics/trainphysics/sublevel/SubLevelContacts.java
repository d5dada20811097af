/*
 * Keeps a static registry of sub-level pairs that should not collide with each other. Disabling a
 * pair adds a free constraint through the level's physics pipeline, anchored at each plot's center
 * block with identity rotation, and switches its contacts off. Enabling a pair removes that
 * constraint. The coupled variants extend this to every wheel body listed for each car. sweep and
 * releaseAll drop entries whose constraint or bodies are gone.
 */
package com.rallarel.loconautics.trainphysics.sublevel;

import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;

import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Tracks sub-level pairs whose mutual collisions are disabled. Each pair is held by a free
 * constraint with contacts turned off, keyed by the order-independent pair of sub-level ids.
 */
public final class SubLevelContacts {

    private SubLevelContacts() {}

    /**
     * Ordering the ids with compareTo makes Pair.of(a, b) and Pair.of(b, a) equal keys, so each
     * unordered pair has one map entry.
     */
    public record Pair(UUID first, UUID second) {
        public static Pair of(UUID a, UUID b) {
            return a.compareTo(b) <= 0 ? new Pair(a, b) : new Pair(b, a);
        }
    }

    private record Contact(FreeConstraintHandle handle, ServerSubLevel a, ServerSubLevel b) {}

    private static final Map<Pair, Contact> DISABLED = new HashMap<>();

    public static void clear() { DISABLED.clear(); }

    public static boolean isDisabled(UUID a, UUID b) {
        Contact contact = DISABLED.get(Pair.of(a, b));
        // An entry whose handle is no longer valid counts as enabled, but it stays in the map
        // until sweep, enable or a new disable replaces it.
        return contact != null && contact.handle().isValid();
    }

    public static Set<Pair> disabledPairs() { return Set.copyOf(DISABLED.keySet()); }

    /** Disables collisions between the pair at the bodies' current plot-center anchors. */
    public static boolean disable(ServerSubLevel a, ServerSubLevel b) {
        // Rejects nulls, a body paired with itself and removed bodies, returning false without
        // touching the map.
        if (a == null || b == null || a == b || a.isRemoved() || b.isRemoved()) {
            return false;
        }
        Pair key = Pair.of(a.getUniqueId(), b.getUniqueId());
        Contact live = DISABLED.get(key);
        // If the pair already has a live constraint, the call counts as success and adds no
        // duplicate. A stale entry falls through and gets overwritten.
        if (live != null && live.handle().isValid()) {
            return true;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(a.getLevel());
        if (container == null) {
            return false;
        }
        FreeConstraintConfiguration config = new FreeConstraintConfiguration(
                plotCenter(a), plotCenter(b), new Quaterniond());
        FreeConstraintHandle handle = (FreeConstraintHandle) container.physicsSystem().getPipeline()
                .addConstraint(a, b, config);
        // A null handle means no constraint was made, so nothing is recorded.
        if (handle == null) {
            return false;
        }
        handle.setContactsEnabled(false);
        DISABLED.put(key, new Contact(handle, a, b));
        return true;
    }

    /** Disables collisions across the whole “train”: body + wheel set against body + wheel set. */
    public static boolean disableCoupled(ServerSubLevel a, ServerSubLevel b) {
        // The result reflects only the car-to-car pair. Wheel pairs are attempted below and their
        // outcomes are ignored.
        boolean done = disable(a, b);
        ServerSubLevelContainer container = a == null ? null : SubLevelContainer.getContainer(a.getLevel());
        if (container == null || b == null) {
            return done;
        }
        List<ServerSubLevel> sidesA = withWheels(container, a);
        List<ServerSubLevel> sidesB = withWheels(container, b);
        for (ServerSubLevel x : sidesA) {
            for (ServerSubLevel y : sidesB) {
                // Skips the car pair already handled above. For example, a car with two wheels
                // against a car with one wheel gives 3 × 2 = 6 pairs, and 5 of them are made here.
                if (x == a && y == b) {
                    continue;
                }
                disable(x, y);
            }
        }
        return done;
    }

    /** Releases collisions across the whole “train”: body + wheel set against body + wheel set. */
    public static void enableCoupled(UUID a, UUID b) {
        // Works from ids alone, so it can also release pairs whose bodies are already removed. The
        // lists are copied so the car id can be appended.
        List<UUID> sidesA = new ArrayList<>(GhostWheelBodies.wheelBodiesOf(a));
        List<UUID> sidesB = new ArrayList<>(GhostWheelBodies.wheelBodiesOf(b));
        sidesA.add(a);
        sidesB.add(b);
        for (UUID x : sidesA) {
            for (UUID y : sidesB) {
                enable(x, y);
            }
        }
    }

    private static List<ServerSubLevel> withWheels(ServerSubLevelContainer container, ServerSubLevel car) {
        List<ServerSubLevel> out = new ArrayList<>();
        out.add(car);
        for (UUID id : GhostWheelBodies.wheelBodiesOf(car.getUniqueId())) {
            // Skips wheel ids that no longer resolve to a live server sub-level.
            if (container.getSubLevel(id) instanceof ServerSubLevel wheel && !wheel.isRemoved()) {
                out.add(wheel);
            }
        }
        return out;
    }

    public static void enable(UUID a, UUID b) {
        Contact contact = DISABLED.remove(Pair.of(a, b));
        if (contact != null && contact.handle().isValid()) {
            contact.handle().remove();
        }
    }

    /** Removes every constraint touching the body. */
    public static void releaseAll(UUID body) {
        // Matches the body on either side of the ordered pair and detaches each still-valid
        // constraint before dropping its entry.
        DISABLED.entrySet().removeIf(entry -> {
            if (!entry.getKey().first().equals(body) && !entry.getKey().second().equals(body)) {
                return false;
            }
            if (entry.getValue().handle().isValid()) {
                entry.getValue().handle().remove();
            }
            return true;
        });
    }

    public static void sweep() {
        DISABLED.values().removeIf(contact -> {
            if (!contact.handle().isValid()) {
                return true;
            }
            if (contact.a().isRemoved() || contact.b().isRemoved()) {
                contact.handle().remove();
                return true;
            }
            return false;
        });
    }

    private static Vector3d plotCenter(ServerSubLevel sub) {
        BlockPos center = sub.getPlot().getCenterBlock();
        // Adds 0.5 on each axis to reach the middle of the block. For example, block (10, 64, -3)
        // gives (10.5, 64.5, -2.5).
        return new Vector3d(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
    }
}
