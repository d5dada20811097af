package com.rallarel.loconautics.common.strand;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Per-level rope storage with a kind registry. Each rope kind registers a manager
 * factory here (via {@link #register}); {@link #find} iterates every registered kind.
 */
public abstract class RopeManager<R extends AttachedRopePhysicsObject> {

    /**
     * Kinds are searched in registration order.
     */
    private static final List<Function<Level, RopeManager<?>>> REGISTERED = new ArrayList<>();

    private final Map<UUID, R> ropes = new HashMap<>();

    protected RopeManager() {}

    /** Registers a rope kind's manager factory; its ropes then resolve in {@link #find}. */
    public static void register(Function<Level, RopeManager<?>> manager) {
        REGISTERED.add(manager);
    }

    /** The registered rope kind owning {@code id} in this level, or null if none holds it. */
    @Nullable
    public static AttachedRopePhysicsObject find(Level level, UUID id) {
        // The first kind holding the id wins. Factories returning null for a level are skipped.
        for (Function<Level, RopeManager<?>> manager : REGISTERED) {
            RopeManager<?> ropes = manager.apply(level);
            AttachedRopePhysicsObject rope = ropes == null ? null : ropes.get(id);
            if (rope != null) return rope;
        }
        return null;
    }

    public void add(R rope) {
        // Adding a rope with an id already present replaces the earlier rope.
        ropes.put(rope.getUUID(), rope);
    }

    @Nullable
    public R get(UUID id) {
        // A null id gives null rather than being looked up as a key.
        return id == null ? null : ropes.get(id);
    }

    public Collection<R> all() {
        // This is a read-only live view, so it reflects later adds and removes.
        return Collections.unmodifiableCollection(ropes.values());
    }

    /** Drops the registry entry and removes the rope from the physics system if it is still active. */
    public void remove(SubLevelPhysicsSystem system, UUID id) {
        R rope = ropes.remove(id);
        // An unknown id is a no-op, even when system is null.
        if (rope == null) return;
        if (system == null) {
            // A system is required only once a rope has actually been dropped from the map.
            throw new IllegalStateException("null system on rope removal for " + id);
        }
        // Inactive ropes are not removed from the physics system a second time.
        if (rope.isActive()) system.removeObject(rope);
    }

    /**
     * Per-physics-tick driver for a rope kind: drops ropes whose attachments are unloaded,
     * then runs knot grabbing, the kind's {@link AttachedRopePhysicsObject#prePhysicsTick},
     * pull tracing and the anchor check for every active rope.
     */
    protected static <R extends AttachedRopePhysicsObject> void tick(SubLevelPhysicsSystem system, double timeStep, @Nullable RopeManager<R> mgr) {
        if (mgr == null) return;
        ServerLevel level = system.getLevel();

        for (R rope : mgr.ropes.values()) {
            if (!rope.isActive()) continue;

            // A rope whose attachments are no longer loaded leaves the physics system.
            if (!rope.areAttachmentsLoaded(level)) {
                // This takes the rope out of the physics system only. It stays in this manager's
                // map; only remove drops the entry.
                system.removeObject(rope);
                continue;
            }
            rope.driveKnotGrab(system, level, timeStep);
            // Knot grabbing can deactivate the rope, and the remaining steps then skip it.
            if (!rope.isActive()) continue;
            rope.prePhysicsTick(system, level, timeStep);
            com.rallarel.loconautics.common.strand.RopePullTrace.sample(rope, level);
            rope.checkAnchors(level);
        }
    }
}
