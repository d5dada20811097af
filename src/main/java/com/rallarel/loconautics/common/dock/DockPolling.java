package com.rallarel.loconautics.common.dock;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for docking checks. maybeUndock runs the undock callback when a docked host has lost its
 * partner. poll seats the first eligible candidate whose world-space centre lies strictly inside
 * the host's dock radius. Both take callbacks, so the same logic works for any candidate type.
 */
public final class DockPolling {
    private DockPolling() {
    }

    public static <T> void maybeUndock(boolean docked, @Nullable T partner, Predicate<T> stillDocked, Runnable onUndocked) {
        // While docked, a null partner counts as undocked; when not docked, nothing runs whatever
        // the partner is.
        if (docked && (partner == null || !stillDocked.test(partner))) {
            onUndocked.run();
        }
    }

    public static <T> void poll(IDockable host, Iterable<T> candidates, Predicate<T> eligible, Function<T, SubLevel> subLevelOf, BiFunction<T, SubLevel, Vec3> worldCenterOf, BiConsumer<T, SubLevel> onSeated) {
        if (!host.canDock()) {
            return;
        }
        Vec3 dock = host.getDockPoint();
        double r = host.dockRadius();
        for (T candidate : candidates) {
            if (!eligible.test(candidate)) {
                continue;
            }
            SubLevel sub = subLevelOf.apply(candidate);
            // Compares squared distances to avoid a square root. With the default radius 1.25 the
            // bound is 1.5625, so a centre exactly 1.25 away is not seated. Candidates with no
            // sub-level are skipped.
            if (sub != null && worldCenterOf.apply(candidate, sub).distanceToSqr(dock) < r * r) {
                onSeated.accept(candidate, sub);
                // At most one candidate is seated per call: the first match in iteration order.
                return;
            }
        }
    }
}
