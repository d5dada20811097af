package com.rallarel.loconautics.trainphysics.portal;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SableTeleportation;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.util.SableNBTUtils;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The server's registry of portal twins: clones of a train car's sub level placed on the far
 * side of a portal and moved along with their master, together with the standby and lingering
 * copies kept around a hand-over.
 */
public final class PortalTwins {

    private PortalTwins() {}

    /** What a copy is for. */
    private enum Role { TWIN, STANDBY, LINGER }

    private record Copy(
        UUID bodyId,
        UUID masterId,
        UUID carId,
        Role role,
        ResourceKey<Level> masterDim,
        ResourceKey<Level> dim,
        SableTeleportation.PlotSlot slot,
        BoundingBox3i box,
        long since) {

        /**
         * Keeps the body, its dimension, slot and box, and replaces the role, the master dimension
         * and the time the copy entered that role.
         */
        Copy as(final Role role, final ResourceKey<Level> masterDim, final long at) {
            return new Copy(bodyId, masterId, carId, role, masterDim, dim, slot, box, at);
        }
    }

    /** Failed spawns of one master's twin, and the car they were for. */
    private record Attempts(UUID carId, int count) {}
    private record Spawned(ServerSubLevel body, SableTeleportation.PlotSlot slot, BoundingBox3i box) {}

    private record Snapshot(Vector3d position, Quaterniond orientation, Vector3d linear, Vector3d angular) {}

    /**
     * Velocity, already turned into the master's frame, waiting for applyFeedback.
     */
    private static final class Feedback {
        final Vector3d linear = new Vector3d();
        final Vector3d angular = new Vector3d();
    }

    /**
     * The velocities mirror set on a twin, in the twin's frame, compared by measure after the
     * engine runs.
     */
    private static final class Mirror {
        final Vector3d linear = new Vector3d();
        final Vector3d angular = new Vector3d();
        boolean armed;
    }

    public record MasterBlock(ServerLevel level, BlockPos pos, ServerSubLevel master) {}

    /** Flags for quiet block writes into twin plots. */
    private static final int TWIN_FLAGS = 82;

    /** bodyId to record, for every body we cloned. */
    private static final Map<UUID, Copy> COPIES = new HashMap<>();

    /** masterId to the body currently behind the portal. At most one per master. */
    private static final Map<UUID, UUID> TWIN_OF = new HashMap<>();

    /** The {@link SubLevelContacts} pairs that we disabled. */
    private static final Set<SubLevelContacts.Pair> OWN_PAIRS = new HashSet<>();

    /** The portal frame each master's twin is placed through. */
    private static final Map<UUID, PortalFrame> FRAMES = new HashMap<>();

    /** bodyId of every twin, claimed before the body is loaded. */
    private static final Set<UUID> TWIN_IDS = new HashSet<>();

    /** Each master's pose and velocity, ring-indexed by physics substep. */
    private static final Map<UUID, Snapshot[]> SNAPSHOTS = new HashMap<>();
    /** Twin to master velocity feedback that has not yet reached the master. */
    private static final Map<UUID, Feedback> FEEDBACK = new HashMap<>();
    /** What we put on the twin this substep, read back after the engine has run. */
    private static final Map<UUID, Mirror> MIRRORS = new HashMap<>();
    /** Last tick any derivative of a master was wanted. */
    private static final Map<UUID, Long> RENEWED = new HashMap<>();
    /** Failed spawns per master, and the car they were for. */
    private static final Map<UUID, Attempts> ATTEMPTS = new HashMap<>();
    /** Dimensions we have put a twin in, so the reaper knows where to look. */
    private static final Set<ResourceKey<Level>> TWIN_DIMS = new HashSet<>();
    /** Masters whose standby clone was refused, so it is not retried every tick. */
    private static final Set<UUID> STANDBY_REFUSED = new HashSet<>();
    /** Refusals already said aloud. The retry is every tick, and so is a message without this. */
    private static final Set<String> REFUSALS_LOGGED = new HashSet<>();
    /** The identity frame, for copies that follow their master in its own dimension. */
    private static final PortalFrame IDENTITY =
        new PortalFrame(null, null, null, null, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, 0.0);

    /** Marker stamped into a twin's user data. */
    private static final String TWIN_TAG = "loconautics_portal_shadow";

    private static final SubLevelLoadingTicketType<Unit> HELD_BY_PORTAL =
        SubLevelLoadingTicketType.create(LoconauticsConstants.id("portal_shadow"), Unit.CODEC);

    /**
     * After this many failed spawns, ensure refuses the master outright.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * A twin not renewed for more than this many sweeps is dropped.
     */
    private static final long GRACE_TICKS = 10;
    /** Ticks between sweeps for unclaimed twin bodies. */
    private static final long REAP_INTERVAL = 20;
    /** A clone slower than this is logged as a warning. */
    private static final long SLOW_CLONE_MS = 40;

    /** How long a standby counts as pending after it was made. */
    private static final long STANDBY_TICKS = 15;
    /** How long a discarded body stays a LINGER copy before the sweep drops it. */
    private static final long LINGER_TICKS = 15;

    /** Headroom above the master's own speed that feedback may add. */
    private static final double REBOUND = 1;
    private static final double ANGULAR_REBOUND = 0.5;
    /**
     * The smallest velocity difference, on either axis, that counts as feedback.
     */
    private static final double DEAD_BAND = 1.0E-4;

    /**
     * Counts calls to sweep. Every age and renewal time stored here is measured in these ticks.
     */
    private static long tick;

    public static void register() {
        SableEventPlatform.INSTANCE.onPhysicsTick(PortalTwins::onPhysicsTick);
        SableEventPlatform.INSTANCE.onPostPhysicsTick(PortalTwins::onPostPhysicsTick);
    }

    public static boolean isTwin(final ServerSubLevel sub) {
        // The claim set answers while the body is still loading. The user data marker covers
        // bodies loaded from a save.
        if (TWIN_IDS.contains(sub.getUniqueId())) {
            return true;
        }
        final CompoundTag root = sub.getUserDataTag();

        return root != null && root.getBoolean(TWIN_TAG);
    }

    /**
     * Unlike the overload taking a body, this checks only TWIN_IDS, not the persisted marker.
     */
    public static boolean isTwin(final UUID subLevelId) {
        return TWIN_IDS.contains(subLevelId);
    }

    /** The master behind a twin's body, or null. */
    public static UUID masterOf(final UUID bodyId) {
        final Copy copy = COPIES.get(bodyId);
        return copy == null ? null : copy.masterId();
    }

    /** The twin on the far side of a master's portal, or null. */
    public static UUID twinOf(final UUID masterId) {
        return TWIN_OF.get(masterId);
    }

    /** The record of a master's current twin, or null. */
    private static Copy twinCopy(final UUID masterId) {
        final UUID bodyId = TWIN_OF.get(masterId);

        return bodyId == null ? null : COPIES.get(bodyId);
    }

    private static int attemptsOf(final UUID masterId) {
        final Attempts attempts = ATTEMPTS.get(masterId);

        return attempts == null ? 0 : attempts.count();
    }

    private static int countAttempt(final UUID masterId, final UUID carId) {
        final Attempts next = new Attempts(carId, attemptsOf(masterId) + 1);

        ATTEMPTS.put(masterId, next);

        return next.count();
    }

    private static void releaseContacts(final UUID bodyId) {
        SubLevelContacts.releaseAll(bodyId);
        OWN_PAIRS.removeIf((pair) -> pair.first().equals(bodyId) || pair.second().equals(bodyId));
    }

    /** The live twin of {@code master} behind {@code frame}, spawning one if needed, or null once refused. */
    public static ServerSubLevel ensure(final ServerSubLevel master, final PortalFrame frame, final UUID carId) {
        final UUID masterId = master.getUniqueId();
        final MinecraftServer server = master.getLevel().getServer();
        final ServerLevel twinLevel = server.getLevel(frame.farDim());

        if (twinLevel == null) {
            return refused(masterId, "no level loaded for " + frame.farDim().location());
        }

        final Copy existing = twinCopy(masterId);

        if (existing != null) {
            // An existing twin is reused only if its own dimension and its recorded master
            // dimension both still match this frame and the master. Any mismatch drops it and
            // counts as a failed attempt.
            final ServerSubLevel live = existing.dim().equals(frame.farDim()) && existing.masterDim().equals(master.getLevel().dimension())
                ? SubLevelData.resolve(twinLevel, existing.bodyId()) : null;

            if (live != null) {
                FRAMES.put(masterId, frame);
                RENEWED.put(masterId, tick);

                return live;
            }

            drop(server, masterId);

            // Example with MAX_ATTEMPTS = 3: after two failed spawns, a twin that stops resolving
            // makes the third attempt and is refused here without another spawn.
            if (countAttempt(masterId, carId) >= MAX_ATTEMPTS) {
                return refused(masterId, "the twin in " + existing.dim().location() + " stopped resolving and that was attempt " + MAX_ATTEMPTS);
            }
        }

        // ATTEMPTS is only cleared by handedOver, endStraddle and clearAll, so a refused master
        // stays refused until one of those runs.
        if (attemptsOf(masterId) >= MAX_ATTEMPTS) {
            return refused(masterId, "gave up after " + MAX_ATTEMPTS + " failed spawns");
        }

        final ServerSubLevel twin = spawn(master, frame, twinLevel, carId);

        if (twin == null) {
            countAttempt(masterId, carId);

            return null;
        }

        FRAMES.put(masterId, frame);
        RENEWED.put(masterId, tick);

        // Only a freshly spawned twin is announced. A reused twin is not announced again.
        final SableTrain car = SableTrainRegistry.bySubLevel(masterId);

        if (car != null) {
            SableTrainSyncPacket.announceTwin(car);
        }

        return twin;
    }

    /**
     * Disables contacts between the twins of each car in {@code chain} and those of the next car,
     * and re-enables the pairs we disabled that are no longer wanted.
     */
    public static void syncContacts(final MinecraftServer server, final List<UUID> chain) {
        final Map<UUID, List<Copy>> byCar = new HashMap<>();

        for (final Copy copy : COPIES.values()) {
            if (copy.role() == Role.TWIN && chain.contains(copy.carId())) {
                byCar.computeIfAbsent(copy.carId(), (id) -> new ArrayList<>()).add(copy);
            }
        }

        final Set<SubLevelContacts.Pair> wanted = new HashSet<>();

        for (int i = 0; i < chain.size(); i++) {
            final List<Copy> own = byCar.getOrDefault(chain.get(i), List.of());

            // Twins of the same car are paired with each other as well as with the next car's
            // twins.
            addPairs(wanted, own, own);

            if (i + 1 < chain.size()) {
                addPairs(wanted, own, byCar.getOrDefault(chain.get(i + 1), List.of()));
            }
        }

        for (final SubLevelContacts.Pair pair : List.copyOf(OWN_PAIRS)) {
            // Pairs that touch nothing in this chain belong to another chain and are left alone.
            // inChain counts a body with no record as in the chain, so pairs whose copy is gone
            // get re-enabled.
            if (wanted.contains(pair) || (!inChain(pair.first(), chain) && !inChain(pair.second(), chain))) {
                continue;
            }

            SubLevelContacts.enable(pair.first(), pair.second());
            OWN_PAIRS.remove(pair);
        }

        for (final SubLevelContacts.Pair pair : wanted) {
            // A pair we own stays as is only while the contacts layer still reports it disabled.
            // Otherwise it is disabled again.
            if (OWN_PAIRS.contains(pair) && SubLevelContacts.isDisabled(pair.first(), pair.second())) {
                continue;
            }

            final Copy first = COPIES.get(pair.first());
            final ServerLevel level = server.getLevel(first.dim());

            if (level == null) {
                continue;
            }

            if (SubLevelContacts.disable(
                SubLevelData.resolve(level, pair.first()),
                SubLevelData.resolve(level, pair.second())
            )) {
                // A pair is recorded as ours only when disable reports success, so re-enabling
                // never touches pairs cut by anyone else.
                OWN_PAIRS.add(pair);
            }
        }
    }

    private static void addPairs(final Set<SubLevelContacts.Pair> out, final List<Copy> left, final List<Copy> right) {
        for (final Copy x : left) {
            for (final Copy y : right) {
                // Contacts only exist between bodies in the same level, so pairs across dimensions
                // are skipped, as are a body paired with itself.
                if (!x.bodyId().equals(y.bodyId()) && x.dim().equals(y.dim())) {
                    out.add(SubLevelContacts.Pair.of(x.bodyId(), y.bodyId()));
                }
            }
        }
    }

    private static boolean inChain(final UUID bodyId, final List<UUID> chain) {
        final Copy copy = COPIES.get(bodyId);

        return copy == null || chain.contains(copy.carId());
    }

    private static <T> T refused(final UUID masterId, final String why) {
        // The key is the master id joined to the reason text, so each distinct reason is warned
        // about once per master. The trace line is written every time.
        if (REFUSALS_LOGGED.add(masterId + why)) {
            LoconauticsConstants.LOGGER.warn("[portal] twin refused for {}: {}", PortalTrace.id(masterId), why);
        }
        PortalTrace.log("refused master={} why={}", PortalTrace.id(masterId), why);

        return null;
    }

    /** Ends a straddle. The twin can go now, and with it any call for another one. */
    public static void endStraddle(final MinecraftServer server, final UUID carId) {
        for (final Copy copy : List.copyOf(COPIES.values())) {
            if (copy.role() == Role.TWIN && copy.carId().equals(carId)) {
                drop(server, copy.masterId());
            }
        }
        // Attempts are keyed by master but removed by car, so every master of this car may try
        // again.
        ATTEMPTS.values().removeIf((attempt) -> attempt.carId().equals(carId));
        STANDBY_REFUSED.remove(carId);

        // The car's standbys are no longer wanted once its straddle ends.
        for (final Copy copy : List.copyOf(COPIES.values())) {
            if (copy.role() == Role.STANDBY && copy.carId().equals(carId)) {
                dropCopy(server, copy);
            }
        }
    }

    /** Marks every live twin of {@code carId} as wanted this tick, so the sweep keeps it. */
    public static void renew(final UUID carId) {
        for (final Copy copy : COPIES.values()) {
            if (copy.role() == Role.TWIN && copy.carId().equals(carId)) {
                RENEWED.put(copy.masterId(), tick);
            }
        }
    }

    /** Forgets all state, for a new server. */
    public static void clearAll() {
        COPIES.clear();
        TWIN_OF.clear();
        FRAMES.clear();
        TWIN_IDS.clear();
        SNAPSHOTS.clear();
        FEEDBACK.clear();
        MIRRORS.clear();
        RENEWED.clear();
        ATTEMPTS.clear();
        TWIN_DIMS.clear();
        STANDBY_REFUSED.clear();
        REFUSALS_LOGGED.clear();
        OWN_PAIRS.clear();
    }

    /** The standby copy kept for {@code masterId}, or null. */
    private static Copy standbyOf(final UUID masterId) {
        for (final Copy copy : COPIES.values()) {
            if (copy.role() == Role.STANDBY && copy.masterId().equals(masterId)) {
                return copy;
            }
        }

        return null;
    }

    /**
     * A copy of {@code master} cloned into its own dimension, kept ready to be promoted to the twin
     * when the master is {@link #handedOver handed over}. Only made while the master has a twin.
     * Returns the standby's body id, or null when there is none.
     */
    public static UUID ensureStandby(final ServerSubLevel master, final UUID carId) {
        final UUID masterId = master.getUniqueId();

        // A standby is made only while the master has a twin. After a failed clone no retry
        // happens until handedOver, endStraddle or clearAll clears the refusal.
        if (!TWIN_OF.containsKey(masterId) || STANDBY_REFUSED.contains(masterId)) {
            return null;
        }

        final Copy existing = standbyOf(masterId);

        if (existing != null) {
            return existing.bodyId();
        }

        final Spawned made = cloneBody(
            master,
            new Vector3d(master.logicalPose().position()),
            new Quaterniond(master.logicalPose().orientation()),
            master.getLevel()
        );

        if (made == null) {
            STANDBY_REFUSED.add(masterId);
            PortalTrace.log("standby refused master={}", PortalTrace.id(masterId));

            return null;
        }

        final UUID bodyId = made.body().getUniqueId();
        PortalTrace.log("standby made master={} body={} slot={},{}", PortalTrace.id(masterId), PortalTrace.id(bodyId), made.slot().x(), made.slot().z());
        final ResourceKey<Level> dim = master.getLevel().dimension();

        COPIES.put(bodyId, new Copy(bodyId, masterId, carId, Role.STANDBY, dim, dim, made.slot(), made.box(), tick));
        // A standby sits inside its master, so every collision it has is cut.
        PortalColliders.apply(master.getLevel(), bodyId, PortalCut.everything(bodyId));

        return bodyId;
    }

    /** Whether a standby was made and is still waiting its turn. */
    public static boolean standbyPending(final UUID masterId) {
        final Copy standby = standbyOf(masterId);

        // Example with STANDBY_TICKS = 15: a standby made on tick 100 is pending through tick 114.
        return standby != null && tick - standby.since() < STANDBY_TICKS;
    }

    /** Cuts every collision of {@code masterId}'s twin. */
    public static void softenTwin(final MinecraftServer server, final UUID masterId) {
        final Copy twin = twinCopy(masterId);
        final ServerLevel level = twin == null ? null : server.getLevel(twin.dim());
        PortalTrace.log("soften master={} twin={} level={}",
            PortalTrace.id(masterId),
            twin == null ? "none" : PortalTrace.id(twin.bodyId()),
            level != null
        );

        if (level != null) {
            PortalColliders.apply(level, twin.bodyId(), PortalCut.everything(twin.bodyId()));
        }
    }

    /**
     * Hands {@code masterId} over: its old twin becomes a LINGER copy, and its standby, if any, is
     * promoted to be the twin under the {@code turned} frame.
     *
     * @return the bodyIds that were kept
     */
    public static Set<UUID> handedOver(final MinecraftServer server, final UUID masterId, final PortalFrame turned) {
        // TWIN_OF is cleared before the loops below, so drop calls made for other masters cannot
        // reach this master's old twin.
        final UUID oldId = TWIN_OF.remove(masterId);
        final Copy old = oldId == null ? null : COPIES.get(oldId);
        final Copy standby = standbyOf(masterId);

        RENEWED.remove(masterId);
        FRAMES.remove(masterId);
        SNAPSHOTS.remove(masterId);
        FEEDBACK.remove(masterId);
        MIRRORS.remove(masterId);
        ATTEMPTS.remove(masterId);
        STANDBY_REFUSED.remove(masterId);

        // Twins of the other masters on this car go.
        for (final Copy plate : List.copyOf(COPIES.values())) {
            if (plate.role() != Role.TWIN || !plate.carId().equals(masterId)) {
                continue;
            }

            if (!plate.masterId().equals(masterId)) {
                drop(server, plate.masterId());
            }
        }

        final Set<UUID> kept = new HashSet<>();
        PortalTrace.log("handedOver master={} oldTwin={} standby={}",
            PortalTrace.id(masterId),
            old == null ? "none" : PortalTrace.id(old.bodyId()),
            standby == null ? "none" : PortalTrace.id(standby.bodyId())
        );

        // The old twin stays as a LINGER copy until the sweep drops it.
        if (old != null) {
            // Contacts are released before the old twin becomes a LINGER copy. syncContacts only
            // looks at TWIN copies, so nothing would release them later.
            releaseContacts(old.bodyId());

            // The old twin keeps its own dimension as its master dimension, which is where follow
            // looks for the master.
            COPIES.put(old.bodyId(), old.as(Role.LINGER, old.dim(), tick));
            kept.add(old.bodyId());
        }

        // Promote the standby rather than clone a new twin.
        if (standby != null) {
            // The standby keeps its body, slot and box. Only its role, master dimension and age
            // change.
            COPIES.put(standby.bodyId(), standby.as(Role.TWIN, turned.nearDim(), tick));
            TWIN_OF.put(masterId, standby.bodyId());
            FRAMES.put(masterId, turned);
            RENEWED.put(masterId, tick);
            kept.add(standby.bodyId());

            final SableTrain car = SableTrainRegistry.bySubLevel(masterId);

            if (car != null) {
                SableTrainSyncPacket.announceTwin(car);
            }
        }

        return kept;
    }

    public static void dropAll(final MinecraftServer server) {
        for (final UUID masterId : List.copyOf(TWIN_OF.keySet())) {
            drop(server, masterId);
        }

        // Then every remaining copy, which has no `TWIN_OF` entry for `drop` to walk.
        for (final Copy copy : List.copyOf(COPIES.values())) {
            dropCopy(server, copy);
        }
    }

    /** Drops one copy, whatever its role. */
    private static void dropCopy(final MinecraftServer server, final Copy copy) {
        PortalTrace.log("dropCopy body={} master={} role={} by={}",
            PortalTrace.id(copy.bodyId()), PortalTrace.id(copy.masterId()), copy.role(), caller());
        COPIES.remove(copy.bodyId());

        if (copy.role() == Role.TWIN) {
            // The two-argument remove unmaps the master only while it still points at this body. A
            // newer twin registered for the same master keeps its entry.
            TWIN_OF.remove(copy.masterId(), copy.bodyId());
        }

        SableTrainSyncPacket.broadcastRemoval(copy.bodyId());
        releaseContacts(copy.bodyId());
        PortalEntry.release(copy.bodyId());
        clear(server.getLevel(copy.dim()), copy.bodyId(), copy.slot(), copy.box());
    }

    /** Drops every twin of {@code carId} whose master is not among {@code liveMasters}. */
    public static void retain(final MinecraftServer server, final UUID carId, final Collection<UUID> liveMasters) {
        // The list is copied first because drop removes from COPIES.
        for (final Copy copy : List.copyOf(COPIES.values())) {
            if (copy.role() == Role.TWIN && copy.carId().equals(carId) && !liveMasters.contains(copy.masterId())) {
                drop(server, copy.masterId());
            }
        }
    }

    public static void drop(final MinecraftServer server, final UUID masterId) {
        final UUID bodyId = TWIN_OF.remove(masterId);

        RENEWED.remove(masterId);
        FRAMES.remove(masterId);
        SNAPSHOTS.remove(masterId);
        FEEDBACK.remove(masterId);
        MIRRORS.remove(masterId);

        if (bodyId == null) {
            return;
        }

        final Copy twin = COPIES.remove(bodyId);
        PortalTrace.log("drop master={} twin={} by={}", PortalTrace.id(masterId), PortalTrace.id(bodyId), caller());
        SableTrainSyncPacket.broadcastRemoval(bodyId);
        releaseContacts(bodyId);
        PortalColliders.clear(bodyId);

        if (twin != null) {
            clear(server.getLevel(twin.dim()), bodyId, twin.slot(), twin.box());
        }
    }

    /** The method that called our caller, for tracing who tore a body down. */
    private static String caller() {
        // frames[0] is caller() itself and frames[1] is drop or dropCopy, so frames[2] is the
        // method that asked for the teardown.
        final StackTraceElement[] frames = new Throwable().getStackTrace();

        return frames.length > 2 ? frames[2].getMethodName() : "unknown";
    }

    /** Traces the state of every copy as resolved from the containers, not just from the maps. */
    private static void status(final MinecraftServer server) {
        for (final Copy twin : List.copyOf(COPIES.values())) {
            if (twin.role() != Role.TWIN) {
                final ServerLevel level = server.getLevel(twin.dim());
                final ServerSubLevel body = level == null ? null
                    : SubLevelData.resolve(level, twin.bodyId());

                PortalTrace.log("follower body={} master={} role={} dim={} resolves={} age={}",
                    PortalTrace.id(twin.bodyId()),
                    PortalTrace.id(twin.masterId()),
                    twin.role(),
                    twin.dim().location(),
                    body != null,
                    tick - twin.since()
                );

                continue;
            }

            final ServerLevel masterLevel = server.getLevel(twin.masterDim());
            final ServerLevel twinLevel = server.getLevel(twin.dim());
            final ServerSubLevel master = masterLevel == null ? null : SubLevelData.resolve(masterLevel, twin.masterId());
            final ServerSubLevel body = twinLevel == null ? null : SubLevelData.resolve(twinLevel, twin.bodyId());
            final PortalFrame frame = FRAMES.get(twin.masterId());

            // The pose error is the distance between the frame's image of the master and the twin.
            // It is n/a when any of the three cannot be resolved.
            final String error = master == null || body == null || frame == null
                ? "n/a"
                : PortalTrace.f(frame.toFar(master.logicalPose().position())
                    .distance(body.logicalPose().position()));

            final BoundingBox3ic box = body == null ? null : body.getPlot().getBoundingBox();

            PortalTrace.log("twin master={} car={} plate={} {} to {} body={} resolves={} poseError={} plotVolume={} blockEntities={} renewedAgo={}",
                PortalTrace.id(twin.masterId()),
                PortalTrace.id(twin.carId()),
                !twin.masterId().equals(twin.carId()),
                twin.masterDim().location(),
                twin.dim().location(),
                PortalTrace.id(twin.bodyId()),
                body != null,
                error,
                box == null ? -1 : box.volume(),
                body == null ? -1 : SubLevelBlocks.blockEntities(body).size(),
                tick - RENEWED.getOrDefault(twin.masterId(), tick)
            );
        }
    }

    public static String debugCounts() {
        return "twins=" + TWIN_OF.size() + " copies=" + COPIES.size() + " mirrors=" + MIRRORS.size() + " snapshots=" + SNAPSHOTS.size();
    }

    /** Advances the tick, drops twins that stopped being renewed and expired copies, and periodically reaps unclaimed twin bodies. */
    public static void sweep(final MinecraftServer server) {
        tick++;
        if (PortalTrace.on() && tick % 20 == 0) {
            status(server);
        }
        for (final Map.Entry<UUID,Long> entry:new ArrayList<>(RENEWED.entrySet())) {
            // A twin renewed on tick 100 survives through tick 110 and is dropped on tick 111. The
            // entries are copied first because drop removes from RENEWED.
            if (tick - entry.getValue()>GRACE_TICKS) {
                drop(server, entry.getKey());
            }
        }

        for (final Copy copy : List.copyOf(COPIES.values())) {
            final boolean stale = switch (copy.role()) {
                // Twins expire through RENEWED above.
                case TWIN -> false;
                // A standby is only wanted while its master has a twin.
                case STANDBY -> !TWIN_OF.containsKey(copy.masterId());
                // Nothing claimed this body in time.
                case LINGER -> tick - copy.since() > LINGER_TICKS;
            };

            if (stale) {
                dropCopy(server, copy);
            }
        }

        if (tick % REAP_INTERVAL == 0) {
            reapUnclaimed(server);
        }
    }

    /** The substep of the current physics tick, {@code round(partialTick * n) - 1}. */
    private static int substep(final SubLevelPhysicsSystem system) {
        // Worked example: with n = 4 substeps, a partial tick of 0.5 gives round(2.0) - 1 = 1, a
        // partial of 1.0 gives 3, and a partial of 0.0 gives -1, which the clamp below raises to
        // 0. A config value of zero or less still counts as one substep.
        final int n = Math.max(1, system.getConfig().substepsPerTick);
        final int k = (int) Math.round(system.getPartialPhysicsTick() * n) - 1;

        return Math.max(0, Math.min(n - 1, k));
    }

    /**
     * Before each physics substep: applies pending twin feedback to masters in this level, mirrors
     * masters onto their twins in this level, and keeps the other copies on their masters.
     */
    public static void onPhysicsTick(final SubLevelPhysicsSystem system, final double timeStep) {
        // Standby and linger copies still need follow while no twin exists, so this checks COPIES,
        // not TWIN_OF.
        if (COPIES.isEmpty()) {
            return;
        }

        final ServerLevel level = system.getLevel();
        final PhysicsPipeline pipeline = system.getPipeline();
        final int k = substep(system);
        final Vector3d gravity = DimensionPhysicsData.getGravity(level);

        for (final Copy copy : List.copyOf(COPIES.values())) {
            // Standby and linger copies follow their master in place.
            if (copy.role() != Role.TWIN) {
                if (copy.dim().equals(level.dimension())) {
                    follow(pipeline, level, copy, timeStep, gravity);
                }

                continue;
            }

            if (copy.masterDim().equals(level.dimension())) {
                applyFeedback(pipeline, level, copy);
            }

            if (copy.dim().equals(level.dimension())) {
                mirror(pipeline, level, copy, k, timeStep, gravity);
            }
        }
    }

    /**
     * After each physics substep: snapshots masters in this level, and measures how far each twin
     * in this level moved away from what was mirrored onto it.
     */
    public static void onPostPhysicsTick(final SubLevelPhysicsSystem system, final double timeStep) {
        // This pass only serves TWIN copies, so it can stop when no master has a twin.
        if (TWIN_OF.isEmpty()) {
            return;
        }

        final ServerLevel level = system.getLevel();
        final PhysicsPipeline pipeline = system.getPipeline();
        final int k = substep(system);
        final int n = Math.max(1, system.getConfig().substepsPerTick);
        // The engine damps velocity by this factor each substep. For example, drag 0.5 and
        // timeStep 0.05 give 1 / 1.025, about 0.9756. measure scales what was set by the same
        // factor before comparing.
        final double damping = 1 / (1 + DimensionPhysicsData.getUniversalDrag(level) * timeStep);

        for (final Copy copy : List.copyOf(COPIES.values())) {
            if (copy.role() != Role.TWIN) {
                continue;
            }

            if (copy.masterDim().equals(level.dimension())) {
                snapshot(pipeline, level, copy, k, n);
            }

            if (copy.dim().equals(level.dimension())) {
                measure(pipeline, level, copy, damping);
            }
        }
    }

    private static void snapshot(final PhysicsPipeline pipeline, final ServerLevel level, final Copy twin, final int k, final int n) {
        final ServerSubLevel master = SubLevelData.resolve(level, twin.masterId());

        if (master == null) {
            return;
        }

        Snapshot[] ring = SNAPSHOTS.get(twin.masterId());

        // The ring is rebuilt whenever the substep count changes, so an index from substep()
        // always falls inside it.
        if (ring == null || ring.length != n) {
            ring = new Snapshot[n];
            SNAPSHOTS.put(twin.masterId(), ring);
        }

        ring[k] = new Snapshot(
            new Vector3d(master.logicalPose().position()),
            new Quaterniond(master.logicalPose().orientation()),
            pipeline.getLinearVelocity(master, new Vector3d()),
            pipeline.getAngularVelocity(master, new Vector3d())
        );
    }

    private static void mirror(
        final PhysicsPipeline pipeline,
        final ServerLevel level,
        final Copy twin,
        final int k,
        final double dt,
        final Vector3d gravity
    ) {
        final PortalFrame frame = FRAMES.get(twin.masterId());
        final ServerLevel masterLevel = level.getServer().getLevel(twin.masterDim());
        final ServerSubLevel master = masterLevel == null ? null
            : SubLevelData.resolve(masterLevel, twin.masterId());
        final ServerSubLevel body = SubLevelData.resolve(level, twin.bodyId());

        if (frame == null || master == null || body == null) {
            return;
        }

        final Snapshot[] ring = SNAPSHOTS.get(twin.masterId());
        // ring[k] is whatever the post-physics snapshot last wrote for this same substep index. A
        // ring of the wrong length, or an empty slot, falls back to reading the master live.
        Snapshot at = ring == null || k >= ring.length ? null : ring[k];

        if (at == null) {
            // No snapshot for this substep: read the master directly.
            final PhysicsPipeline masterPipeline = pipelineOf(masterLevel);
            at = new Snapshot(
                new Vector3d(master.logicalPose().position()),
                new Quaterniond(master.logicalPose().orientation()),
                masterPipeline == null ? new Vector3d() : masterPipeline.getLinearVelocity(master, new Vector3d()),
                masterPipeline == null ? new Vector3d() : masterPipeline.getAngularVelocity(master, new Vector3d())
            );
        }

        // Include feedback that has not reached the master yet.
        final Vector3d linear = new Vector3d(at.linear());
        final Vector3d angular = new Vector3d(at.angular());
        // Feedback still waiting for the master is added here. Otherwise the twin would be set
        // back to the master's old velocity and would push against the same obstacle again.
        final Feedback pending = FEEDBACK.get(twin.masterId());

        if (pending != null) {
            linear.add(pending.linear);
            angular.add(pending.angular);
        }

        final Vector3d linearFar = frame.dirToFar(linear);
        final Vector3d angularFar = frame.dirToFar(angular);
        place(pipeline, body, frame, at, linearFar, angularFar, dt, gravity);

        // armed marks that this substep has a placement to compare against. measure consumes it
        // once. follow never arms one, so standby and linger copies never send feedback.
        final Mirror set = MIRRORS.computeIfAbsent(twin.masterId(), (id) -> new Mirror());
        set.linear.set(linearFar);
        set.angular.set(angularFar);
        set.armed = true;
    }

    /**
     * Teleports {@code body} to the frame's image of {@code at} and sets its velocities, taking
     * off the gravity the engine adds during this substep.
     */
    private static void place(
        final PhysicsPipeline pipeline,
        final ServerSubLevel body,
        final PortalFrame frame,
        final Snapshot at,
        final Vector3d linearFar,
        final Vector3d angularFar,
        final double dt,
        final Vector3d gravity
    ) {
        pipeline.teleport(body, frame.toFar(at.position()), frame.orientToFar(at.orientation()));
        // Gravity is taken off in advance because the engine adds it during this substep. With dt
        // = 0.05 and gravity (0, -9.8, 0), fma(-dt, gravity) adds +0.49 on y, so once the engine
        // applies -0.49 the body ends the substep at linearFar. The current velocity is subtracted
        // so the result is a set, not an add.
        final Vector3d addLinear = new Vector3d(linearFar).sub(pipeline.getLinearVelocity(body, new Vector3d())).fma(-dt, gravity);
        final Vector3d addAngular = new Vector3d(angularFar).sub(pipeline.getAngularVelocity(body, new Vector3d()));
        pipeline.addLinearAndAngularVelocity(body, addLinear, addAngular);
    }

    /** Keeps a copy on its master in the same dimension, through the identity frame. */
    private static void follow(
        final PhysicsPipeline pipeline,
        final ServerLevel level,
        final Copy follower,
        final double dt,
        final Vector3d gravity
    ) {
        final ServerSubLevel master = SubLevelData.resolve(level, follower.masterId());
        final ServerSubLevel body = SubLevelData.resolve(level, follower.bodyId());

        if (master == null || body == null) {
            return;
        }

        // No feedback and no mirror entry here, unlike {@link #mirror}.
        final Vector3d linear = pipeline.getLinearVelocity(master, new Vector3d());
        final Vector3d angular = pipeline.getAngularVelocity(master, new Vector3d());

        final Snapshot at = new Snapshot(
            new Vector3d(master.logicalPose().position()),
            new Quaterniond(master.logicalPose().orientation()),
            linear,
            angular
        );

        // The identity frame leaves the pose as read. The copy is placed on its master and gets
        // the master's velocities with the same gravity offset.
        place(pipeline, body, IDENTITY, at, linear, angular, dt, gravity);
    }

    private static void measure(final PhysicsPipeline pipeline, final ServerLevel level, final Copy twin, final double damping) {
        final Mirror set = MIRRORS.get(twin.masterId());
        final PortalFrame frame = FRAMES.get(twin.masterId());
        final ServerSubLevel body = SubLevelData.resolve(level, twin.bodyId());

        if (set == null || !set.armed || frame == null || body == null) {
            return;
        }

        // Disarmed before comparing, so one placement gives at most one measurement even if this
        // runs again before the next mirror.
        set.armed = false;

        // The engine ran since we placed this body. Apply its drag to what we set so we compare
        // two things in the same units.
        final Vector3d dLinear = pipeline.getLinearVelocity(body, new Vector3d()).sub(new Vector3d(set.linear).mul(damping));
        final Vector3d dAngular = pipeline.getAngularVelocity(body, new Vector3d()).sub(new Vector3d(set.angular).mul(damping));

        // Differences under DEAD_BAND (1.0E-4) on both axes count as the twin having moved exactly
        // as placed. Those make no feedback, so numeric noise never builds up on the master.
        if (dLinear.lengthSquared() < DEAD_BAND * DEAD_BAND && dAngular.lengthSquared() < DEAD_BAND * DEAD_BAND) {
            return;
        }

        final Feedback fb = FEEDBACK.computeIfAbsent(twin.masterId(), (id) -> new Feedback());

        // The difference is turned back into the master's frame and added up until applyFeedback
        // runs in the master's level.
        fb.linear.add(frame.dirToNear(dLinear));
        fb.angular.add(frame.dirToNear(dAngular));
    }

    private static void applyFeedback(final PhysicsPipeline pipeline, final ServerLevel level, final Copy twin) {
        final Feedback fb = FEEDBACK.get(twin.masterId());
        if (fb != null && (fb.linear.lengthSquared() != 0 || fb.angular.lengthSquared() != 0)) {
            final ServerSubLevel master = SubLevelData.resolve(level, twin.masterId());

            // When the master cannot be resolved in this level the pending feedback is thrown away
            // instead of being kept for later.
            if (master == null) {
                fb.linear.zero();
                fb.angular.zero();

                return;
            }

            // Feedback is capped at the master's own speed plus REBOUND. A master moving at 3 gets
            // at most 4 of added linear velocity, so a stuck twin cannot fling it. Angular
            // feedback uses ANGULAR_REBOUND in the same way.
            final Vector3d linear = clampLength(new Vector3d(fb.linear), pipeline.getLinearVelocity(master, new Vector3d()).length() + REBOUND);
            final Vector3d angular = clampLength(new Vector3d(fb.angular), pipeline.getAngularVelocity(master, new Vector3d()).length() + ANGULAR_REBOUND);
            keepOnRails(twin.carId(), linear, angular);

            if (LoconauticsConfig.DEBUG) traceFeedback(pipeline, twin, master, fb.linear, linear);

            pipeline.addLinearAndAngularVelocity(master, linear, angular);

            // Feedback is cleared only after it is applied, so whatever mirror added to the twin
            // this substep is not counted twice.
            fb.linear.zero();
            fb.angular.zero();
        }
    }

    /** Traces the feedback sent to a master. */
    private static void traceFeedback(
        final PhysicsPipeline pipeline,
        final Copy twin,
        final ServerSubLevel master,
        final Vector3d raw,
        final Vector3d sent
    ) {
        final Vector3d masterVelocity = pipeline.getLinearVelocity(master, new Vector3d());
        final SableTrain jamTrain = SableTrainRegistry.bySubLevel(twin.carId());
        final Vec3 jamAlong = jamTrain == null || jamTrain.car().carriage() == null ? null : jamTrain.car().carriage().forward();

        LoconauticsConstants.TRACE.info("[xjam] feedback twin={} master={} raw={} sent={} masterV={} alongV={} railed={}",
            PortalTrace.id(twin.bodyId()), PortalTrace.id(twin.masterId()),
            PortalTrace.f(raw.length()), PortalTrace.f(sent.length()), PortalTrace.f(masterVelocity.length()),
            jamAlong == null ? "n/a" : PortalTrace.f(masterVelocity.dot(jamAlong.x, jamAlong.y, jamAlong.z)),
            jamTrain != null && !jamTrain.isDerailed()
        );
    }

    /** On a car running on its rails, keeps only the feedback along the track and none of the turn. */
    private static void keepOnRails(final UUID carId, final Vector3d linear, final Vector3d angular) {
        final SableTrain train = SableTrainRegistry.bySubLevel(carId);

        // Derailed cars, physics cars, cars with any bogey off track, and cars without a carriage
        // keep the full feedback, turn included.
        if (train == null || train.isDerailed() || train.isPhysics() || train.offTrackBogeyCount() > 0
            || train.car().carriage() == null) {
            return;
        }

        final Vec3 along = train.car().carriage().forward();
        // The dot product with the carriage's forward vector. With along = (1, 0, 0) and linear =
        // (2, 0.5, 1), slide is 2 and linear becomes (2, 0, 0).
        final double slide = linear.x * along.x + linear.y * along.y + linear.z * along.z;

        linear.set(along.x * slide, along.y * slide, along.z * slide);
        angular.zero();
    }

    static Vector3d clampLength(final Vector3d v, final double limit) {
        final double length = v.length();

        // The length > 0 check keeps a zero vector from being divided by zero. A vector at or
        // under the limit is returned unchanged, and in both cases the result is the same instance
        // that was passed in.
        return length > limit && length > 0 ? v.mul(limit / length) : v;
    }

    private static PhysicsPipeline pipelineOf(final ServerLevel level) {
        final ServerSubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);

        return container == null ? null : container.physicsSystem().getPipeline();
    }

    /** Clones {@code master} through {@code frame} into {@code twinLevel} and registers it as the master's twin. */
    private static ServerSubLevel spawn(final ServerSubLevel master, final PortalFrame frame, final ServerLevel twinLevel, final UUID carId) {

        final Vector3d position = frame.toFar(master.logicalPose().position());
        final Spawned made = cloneBody(
            master,
            position,
            frame.orientToFar(master.logicalPose().orientation()),
            twinLevel
        );

        if (made == null) {
            return null;
        }

        final UUID masterId = master.getUniqueId();
        final UUID bodyId = made.body().getUniqueId();

        COPIES.put(bodyId, new Copy(
            bodyId,
            masterId,
            carId,
            Role.TWIN,
            master.getLevel().dimension(),
            twinLevel.dimension(),
            made.slot(),
            made.box(),
            tick
        ));
        // Set after the record exists, so twinCopy never finds a body id without a record.
        TWIN_OF.put(masterId, bodyId);
        PortalTrace.log("spawned master={} car={} twin={} in {} slot={},{} plate={}",
            PortalTrace.id(masterId), PortalTrace.id(carId), PortalTrace.id(made.body().getUniqueId()),
            twinLevel.dimension().location(), made.slot().x(), made.slot().z(), !masterId.equals(carId)
        );

        return made.body();
    }

    /**
     * Clones {@code master} into {@code twinLevel} at the given pose, marked as a twin and with its
     * contents stripped, or returns null when refused.
     */
    private static Spawned cloneBody(
        final ServerSubLevel master,
        final Vector3d position,
        final Quaterniond orientation,
        final ServerLevel twinLevel
    ) {
        final long started = System.nanoTime();
        final ServerLevel masterLevel = master.getLevel();
        final UUID masterId = master.getUniqueId();
        final SableTeleportation.PlotSlot from = SableTeleportation.plotSlot(master);

        if (from == null) {
            return refused(masterId, "the master has no plot slot");
        }

        // Keep the master's slot when it is free there, else take the first free one.
        final SableTeleportation.PlotSlot slot = SableTeleportation.plotSlotFree(twinLevel, from)
            ? from
            : SableTeleportation.firstFreeSlot(twinLevel, Set.of());

        if (slot == null) {
            return refused(masterId, "no free plot left in " + twinLevel.dimension().location());
        }

        // The error messages from rebaseSections and repot below are passed on into the refusal
        // reason.
        final CompoundTag tag = SubLevelSerializer.toData(master, List.of()).fullTag();
        final long afterData = System.nanoTime();
        final String rebased = SableTeleportation.rebaseSections(tag, masterLevel, twinLevel);

        if (rebased != null) {
            return refused(masterId, "rebase: " + rebased);
        }

        final String repotted = SableTeleportation.repot(tag, masterLevel, twinLevel, from, slot);

        if (repotted != null) {
            return refused(masterId, "repot to " + slot.x() + ", " + slot.z() + ": " + repotted);
        }

        final UUID twinId = UUID.randomUUID();

        // A new id keeps the clone from colliding with the master in the twin level's container.
        // The same id is claimed in TWIN_IDS further down.
        tag.putUUID("uuid", twinId);

        final Pose3d target = new Pose3d(master.logicalPose());
        target.position().set(position);
        target.orientation().set(orientation);
        // The rotation point moves with the plot. When the slot differs from the master's, the
        // clone's blocks sit at a different plot position, and the pose must still put them at the
        // target place.
        target.rotationPoint().add(SableTeleportation.plotShift(masterLevel, twinLevel, from, slot));

        tag.put("pose", SableNBTUtils.writePose3d(target));
        // The clone starts with no stored velocity. mirror or follow set its velocity on the next
        // physics substep.
        tag.remove("linear_velocity");
        tag.remove("angular_velocity");

        final CompoundTag root = tag.getCompound("user_data");

        // The marker is persisted in user data. That lets isTwin, purgeSaved and reapUnclaimed
        // recognise the body after a restart, when TWIN_IDS is empty.
        root.putBoolean(TWIN_TAG, true);
        tag.put("user_data", root);

        final long afterRepot = System.nanoTime();
        // The chunk under the target position is loaded before the body loads.
        final BlockPos landing = BlockPos.containing(position.x, position.y, position.z);
        // Checked before getChunk, because getChunk loads the chunk and a later check would always
        // find it loaded.
        final boolean coldLanding = twinLevel.getChunkSource().getChunkNow(landing.getX() >> 4, landing.getZ() >> 4) == null;

        twinLevel.getChunk(landing);

        final long afterChunk = System.nanoTime();
        final dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData clone = SubLevelSerializer.fromData(tag);
        final long afterFrom = System.nanoTime();

        if (clone == null) {
            return refused(masterId, "fromData refused the repotted tag for " + twinLevel.dimension().location());
        }

        // Claim the id first, so the body already counts as a twin while it loads.
        TWIN_IDS.add(twinId);
        final ServerSubLevel twin = SubLevelSerializer.fullyLoad(twinLevel, clone);

        if (twin == null) {
            TWIN_IDS.remove(twinId);

            return refused(masterId, "fullyLoad refused the clone in " + twinLevel.dimension().location()
                + " at plot " + slot.x() + ", " + slot.z());
        }

        final long afterLoad = System.nanoTime();

        LoconauticsConstants.TRACE.info(
            "[twinload] clone master={} twin={} from={},{} slot={},{} shifted={} coldLanding={} "
                + "pose={} rotationPoint={} worldBounds={}",
            PortalTrace.id(masterId),
            PortalTrace.id(twinId),
            from.x(), from.z(),
            slot.x(), slot.z(),
            !from.equals(slot),
            coldLanding,
            PortalTrace.f(twin.logicalPose().position().x()) + ","
                + PortalTrace.f(twin.logicalPose().position().z()),
            PortalTrace.f(twin.logicalPose().rotationPoint().x()) + ","
                + PortalTrace.f(twin.logicalPose().rotationPoint().z()),
            PortalTrace.f(twin.boundingBox().minX()) + ".." + PortalTrace.f(twin.boundingBox().maxX())
                + " z " + PortalTrace.f(twin.boundingBox().minZ()) + ".." + PortalTrace.f(twin.boundingBox().maxZ())
        );

        final ServerSubLevelContainer container = SubLevelContainer.getContainer(twinLevel);

        if (container != null) {
            // The ticket keeps the twin loaded while it is in use. wipe removes it with the same
            // type and value.
            container.addForceLoadTicket(twin, HELD_BY_PORTAL, Unit.INSTANCE);
        }

        final BoundingBox3ic plotBox = twin.getPlot().getBoundingBox();

        // Recorded only once a clone has loaded, so reapUnclaimed scans only dimensions that can
        // hold twins.
        TWIN_DIMS.add(twinLevel.dimension());

        // The clone must not duplicate the master's contents.
        for (final BlockEntity be : SubLevelBlocks.blockEntities(twin)) {
            // Runs after the ticket is added, and only on the clone's block entities. The master's
            // are untouched.
            stripContents(twinLevel, be);
        }

        final long total = (System.nanoTime() - started) / 1_000_000L;
        final String stages = "toData=" + (afterData - started) / 1_000_000L
            + "ms repot=" + (afterRepot - afterData) / 1_000_000L
            + "ms getChunk=" + (afterChunk - afterRepot) / 1_000_000L
            + "ms fromData=" + (afterFrom - afterChunk) / 1_000_000L
            + "ms fullyLoad=" + (afterLoad - afterFrom) / 1_000_000L + "ms";

        // Timing in whole milliseconds. A clone at or over SLOW_CLONE_MS (40) is logged as a
        // warning, and every clone is traced with its stage times.
        if (total >= SLOW_CLONE_MS) {
            LoconauticsConstants.LOGGER.warn("[portal] slow clone of {} into {} took {}ms ({}), slot {},{}",
                PortalTrace.id(masterId), twinLevel.dimension().location(), total, stages, slot.x(), slot.z());
        }

        PortalTrace.log("clone timing master={} total={}ms {}",
            PortalTrace.id(masterId), total, stages);

        return new Spawned(twin, slot, plotBox == null ? null : new BoundingBox3i(plotBox));
    }

    /** Empties one block entity. Shared by the clone and {@link #syncBlocks}. */
    private static void stripContents(final ServerLevel level, final BlockEntity be) {
        // Rope holders are unloaded first, so the clone does not hold a rope of the master's.
        if (be instanceof SmartBlockEntity smart
            && smart.getBehaviour(RopeStrandHolderBehavior.TYPE)
            instanceof RopeStrandHolderBehavior rope) {
            rope.unload();
        }

        // Clear any Container, whatever the block is.
        if (be instanceof Container container) {
            container.clearContent();
        }

        // The capability is looked up with a null side. Only a modifiable handler can be emptied
        // here, so any other handler keeps its items.
        final IItemHandler handler =
            level.getCapability(Capabilities.ItemHandler.BLOCK, be.getBlockPos(), null);

        if (handler instanceof IItemHandlerModifiable modifiable) {
            for (int i = 0; i < modifiable.getSlots(); i++) {
                modifiable.setStackInSlot(i, ItemStack.EMPTY);
            }
        }

        be.setChanged();
    }

    /** Copies block changes from each master onto its twin. */
    public static void syncBlocks(final MinecraftServer server) {
        for (final Copy twin : List.copyOf(COPIES.values())) {
            if (twin.role() != Role.TWIN) {
                continue;
            }

            final ServerLevel masterLevel = server.getLevel(twin.masterDim());

            final ServerLevel twinLevel = server.getLevel(twin.dim());
            final ServerSubLevel master = masterLevel == null ? null
                : SubLevelData.resolve(masterLevel, twin.masterId());
            final ServerSubLevel body = twinLevel == null ? null
                : SubLevelData.resolve(twinLevel, twin.bodyId());

            if (master == null || body == null) {
                continue;
            }

            // Both colliders are invalidated because the master's cached collider is built from
            // its blocks too.
            if (copyChanges(masterLevel, master, twinLevel, body)) {
                // Blocks changed, so the cached colliders of both are stale.
                PortalColliders.invalidate(twin.masterId());
                PortalColliders.invalidate(twin.bodyId());
            }
        }
    }

    private static boolean copyChanges(
        final ServerLevel masterLevel,
        final ServerSubLevel master,
        final ServerLevel twinLevel,
        final ServerSubLevel twin
    ) {
        final BoundingBox3ic masterBox = master.getPlot().getBoundingBox();
        final BoundingBox3ic twinBox = twin.getPlot().getBoundingBox();

        if (masterBox == null || twinBox == null) {
            return false;
        }

        // shift maps a master plot position to the twin plot position with the same offset from
        // the plot centre. masterBlock uses the reverse shift.
        final BlockPos shift = twin.getPlot().getCenterBlock().subtract(master.getPlot().getCenterBlock());
        // The scan covers the union of the master's box and the twin's box mapped back into master
        // coordinates. That way twin blocks outside the master's current box are also overwritten,
        // to air for instance. Example: master x 0..5, twin x 100..106 with shift 100, so x 0..6
        // is scanned.
        final int minX = Math.min(masterBox.minX(), twinBox.minX() - shift.getX());
        final int minY = Math.min(masterBox.minY(), twinBox.minY() - shift.getY());
        final int minZ = Math.min(masterBox.minZ(), twinBox.minZ() - shift.getZ());
        final int maxX = Math.max(masterBox.maxX(), twinBox.maxX() - shift.getX());
        final int maxY = Math.max(masterBox.maxY(), twinBox.maxY() - shift.getY());
        final int maxZ = Math.max(masterBox.maxZ(), twinBox.maxZ() - shift.getZ());

        final List<BlockPos> changed = new ArrayList<>();
        final BlockPos.MutableBlockPos from = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos to = new BlockPos.MutableBlockPos();

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    final BlockState want = masterLevel.getBlockState(from.set(x, y, z));

                    to.set(x + shift.getX(), y + shift.getY(), z + shift.getZ());

                    // Block states are shared instances in Minecraft, so an identity comparison is
                    // enough to find unchanged blocks.
                    if (twinLevel.getBlockState(to) == want) {
                        continue;
                    }

                    // Quiet, so replaced twin blocks drop nothing.
                    setWithoutDrops(twinLevel, to, want);

                    final BlockEntity source = masterLevel.getBlockEntity(from);
                    final BlockEntity copy = twinLevel.getBlockEntity(to);

                    if (source != null && copy != null) {
                        // The block entity takes the master's saved data and is then stripped, so
                        // the twin matches the master's configuration without holding its items.
                        copy.loadWithComponents(source.saveWithoutMetadata(masterLevel.registryAccess()), twinLevel.registryAccess());
                        stripContents(twinLevel, copy);
                    }

                    changed.add(to.immutable());
                }
            }
        }

        // The list only decides whether colliders get invalidated. The positions themselves are
        // not used.
        return !changed.isEmpty();
    }

    /** The master-side block that a twin block is a copy of, or null outside a twin. */
    public static MasterBlock masterBlock(final ServerLevel level, final BlockPos pos) {
        if (COPIES.isEmpty()) {
            return null;
        }

        final SubLevelAccess access = SableCompanion.INSTANCE.getContaining(level, pos.getX() >> 4, pos.getZ() >> 4);

        // Only bodies claimed in TWIN_IDS and recorded in COPIES are mapped back. A twin found
        // only by its marker returns null.
        if (!(access instanceof ServerSubLevel body) || !TWIN_IDS.contains(body.getUniqueId())) {
            return null;
        }

        final Copy copy = COPIES.get(body.getUniqueId());

        if (copy == null) {
            return null;
        }

        final ServerLevel masterLevel = level.getServer().getLevel(copy.masterDim());
        final ServerSubLevel master = masterLevel == null ? null
            : SubLevelData.resolve(masterLevel, copy.masterId());

        if (master == null) {
            return null;
        }

        // The reverse of the shift in copyChanges: a twin plot position minus the twin centre plus
        // the master centre.
        final BlockPos shift = master.getPlot().getCenterBlock().subtract(body.getPlot().getCenterBlock());

        return new MasterBlock(masterLevel, pos.offset(shift), master);
    }

    /**
     * Wipes any twin body that turns up in {@code level}'s container, such as one saved with the
     * world, and reports which ones went.
     */
    public static Set<UUID> purgeSaved(final ServerLevel level) {
        final ServerSubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);

        if (container == null) {
            return Set.of();
        }

        final Set<UUID> wiped = new HashSet<>();

        for (final SubLevelAccess access : List.copyOf(container.getAllSubLevels())) {
            // isTwin also reads the persisted marker, so twin bodies saved with the world are
            // found here even though TWIN_IDS is empty.
            if (!(access instanceof ServerSubLevel sub) || sub.isRemoved() || !isTwin(sub)) {
                continue;
            }

            wipe(level, sub);
            wiped.add(sub.getUniqueId());
        }

        if (!wiped.isEmpty()) {
            LoconauticsConstants.LOGGER.info("[portal] wiped {} leaked twin sub level(s) in {}",
                wiped.size(), level.dimension().location());
        }

        return wiped;
    }

    private static void reapUnclaimed(final MinecraftServer server) {
        if (TWIN_DIMS.isEmpty()) {
            return;
        }

        // Any marked twin body whose id is not a key in COPIES counts as unclaimed. Standby and
        // linger bodies are recorded there too, so they are kept.
        final Set<UUID> claimed = new HashSet<>(COPIES.keySet());

        for (final ResourceKey<Level> dim : TWIN_DIMS) {
            final ServerLevel level = server.getLevel(dim);
            final ServerSubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);

            if (container == null) {
                continue;
            }

            for (final SubLevelAccess access : List.copyOf(container.getAllSubLevels())) {
                if (!(access instanceof ServerSubLevel sub) || sub.isRemoved()) {
                    continue;
                }

                if (!isTwin(sub) || claimed.contains(sub.getUniqueId())) {
                    continue;
                }

                // Release any contacts still cut against it.
                SubLevelContacts.releaseAll(sub.getUniqueId());
                wipe(level, sub);

                LoconauticsConstants.LOGGER.info(
                    "[portal] reaped unclaimed twin {} in {}",
                    sub.getUniqueId(), dim.location()
                );
            }
        }
    }

    private static void clear(final ServerLevel level, final UUID bodyId, final SableTeleportation.PlotSlot slot, final BoundingBox3i box) {
        final ServerSubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);

        if (container == null) {
            TWIN_IDS.remove(bodyId);

            return;
        }

        // Three cases: the body is still present and is wiped as a whole; the body has gone and
        // its slot is free, so only its old box is cleared; or the slot is taken again and nothing
        // is cleared. The id is released in every case.
        if (container.getSubLevel(bodyId) instanceof ServerSubLevel sub && !sub.isRemoved()) {
            wipe(level, sub);
            TWIN_IDS.remove(bodyId);

            return;
        }

        // The body has already left the container. Clear the box it used, but only while its
        // slot is free, so no other body's blocks are touched.
        if (!SableTeleportation.plotSlotFree(level, slot)) {
            TWIN_IDS.remove(bodyId);

            return;
        }

        clearBox(level, box);
        LoconauticsConstants.LOGGER.info(
            "[portal] cleared the blocks of twin {} in {}, its body had already left the container",
            bodyId, level.dimension().location()
        );
        TWIN_IDS.remove(bodyId);
    }

    private static void wipe(final ServerLevel level, final ServerSubLevel sub) {
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);

        if (container == null) {
            return;
        }

        // The ticket goes first, then the blocks, then the body, so the container no longer holds
        // the body by ticket when it is removed.
        container.removeForceLoadTicket(sub, HELD_BY_PORTAL, Unit.INSTANCE);
        clearBox(level, sub.getPlot().getBoundingBox());

        container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        TWIN_IDS.remove(sub.getUniqueId());
    }

    private static void setWithoutDrops(final ServerLevel level, final BlockPos pos, final BlockState state) {
        // The block entity is removed before the write, so the block being replaced cannot drop
        // the entity's contents.
        if (level.getBlockState(pos).hasBlockEntity()) {
            level.removeBlockEntity(pos);
        }

        // The block entity is gone first, so the write cannot spill its contents.
        level.setBlock(pos, state, TWIN_FLAGS);
    }

    private static void clearBox(final ServerLevel level, final BoundingBox3ic bounds) {
        // A null or empty box leaves the level untouched. Otherwise every position in the
        // inclusive box becomes air.
        if (bounds == null || bounds.volume() <= 0)
            return;

         for (int x=bounds.minX();x<=bounds.maxX();x++) {
             for (int y=bounds.minY();y<=bounds.maxY();y++) {
                 for (int z=bounds.minZ();z<=bounds.maxZ();z++) {
                     final BlockPos pos = new BlockPos(x,y,z);

                     setWithoutDrops(level, pos, Blocks.AIR.defaultBlockState());
                 }
             }
         }
    }
}
