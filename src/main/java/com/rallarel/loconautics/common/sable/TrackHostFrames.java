package com.rallarel.loconautics.common.sable;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Tracks the frames of sub-levels that host track: each frame holds a {@code basePose}
 * captured at record time and an {@code angle} in degrees, rotated about {@code axis} along
 * {@code normal}. Track node geometry inside a host's chunk bounds is read through its frame.
 */
public final class TrackHostFrames {

    private static final Map<UUID, Frame> FRAMES = new ConcurrentHashMap<>();

    /** Listeners told the UUID of every host that is forgotten. */
    private static final List<Consumer<UUID>> FORGET_LISTENERS = new CopyOnWriteArrayList<>();

    private TrackHostFrames() {}

    /**
     * A host's articulation. The composed pose is cached and recomputed only when
     * {@link #angle} changes.
     */
    public static final class Frame {
        private final UUID host;
        private final ResourceKey<Level> dimension;

        // chunk bounds of the host's plot: cheap containment without resolving sub-levels.
        private int minChunkX, minChunkZ, maxChunkX, maxChunkZ;

        /**
         * Mutated in place only by rebase. pose() always returns a separate instance, so basePose
         * itself never escapes.
         */
        private final Pose3d basePose = new Pose3d();
        private double baseAngle;
        private double angle;

        private Vec3 axis = Vec3.ZERO;
        private Vec3 normal = new Vec3(0, 1, 0);

        private Pose3d cached;
        private double cachedAngle = Double.NaN;

        // not persisted by write().
        private volatile boolean loaded;

        Frame(UUID host, ResourceKey<Level> dimension) {
            this.host = host;
            this.dimension = dimension;
        }

        public UUID host() {
            return host;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public Vec3 axis() {
            return axis;
        }

        public Vec3 normal() {
            return normal;
        }

        public int minChunkX() {
            return minChunkX;
        }

        public int minChunkZ() {
            return minChunkZ;
        }

        public int maxChunkX() {
            return maxChunkX;
        }

        public int maxChunkZ() {
            return maxChunkZ;
        }

        /** Whether the host is currently loaded. */
        public boolean loaded() {
            return loaded;
        }

        public synchronized double angle() {
            return angle;
        }

        /**
         * No cache invalidation is needed here, because pose() compares cachedAngle with angle on
         * every call.
         */
        public synchronized void setAngle(double angle) {
            this.angle = angle;
        }

        boolean contains(ResourceKey<Level> dim, int chunkX, int chunkZ) {
            return dimension.equals(dim)
                    && chunkX >= minChunkX && chunkX <= maxChunkX
                    && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }

        /**
         * The framed pose: {@code basePose} rotated (relative to {@link #baseAngle}) about
         * {@code normal}, through the pivot {@code axis}. A plain copy when the angle has not
         * moved. The cache is a fresh, never-mutated instance per angle.
         */
        public synchronized Pose3dc pose() {
            // cachedAngle starts as NaN and is reset to NaN by rebase, and NaN never equals
            // anything, so the first call after construction or rebase always recomputes.
            if (cached != null && cachedAngle == angle) {
                return cached;
            }
            Pose3d out = new Pose3d(basePose);
            // The rotation is relative to the angle captured at rebase, so pose() at baseAngle
            // yields basePose unchanged.
            double rad = Math.toRadians(angle - baseAngle);
            if (rad != 0.0) {
                Quaterniond q = new Quaterniond().rotationAxis(rad, normal.x, normal.y, normal.z);
                // Rotate about the pivot rather than the origin: shift so the pivot is at zero,
                // rotate, then shift back in the next lines.
                Vector3d p = new Vector3d(out.position()).sub(axis.x, axis.y, axis.z);
                q.transform(p);
                out.position().set(axis.x + p.x, axis.y + p.y, axis.z + p.z);
                // Compute q * orientation, so the articulation applies on top of the base
                // orientation. Normalizing keeps rounding from drifting the quaternion off unit
                // length.
                q.mul(out.orientation(), out.orientation());
                out.orientation().normalize();
            }
            // pose() never mutates the cached instance again, so callers may hold the returned
            // pose across angle changes.
            cached = out;
            cachedAngle = angle;
            return out;
        }

        /**
         * Sets angle equal to baseAngle, so the frame is at rest immediately afterwards; callers
         * that need a different angle must set it after this call.
         */
        synchronized void rebase(Pose3dc pose, double angle, Vec3 axis, Vec3 normal) {
            basePose.set(pose);
            this.baseAngle = angle;
            this.angle = angle;
            this.axis = axis;
            this.normal = normal;
            cached = null;
            cachedAngle = Double.NaN;
        }

        synchronized CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Host", host);
            tag.putString("Dimension", dimension.location().toString());
            tag.putInt("MinX", minChunkX);
            tag.putInt("MinZ", minChunkZ);
            tag.putInt("MaxX", maxChunkX);
            tag.putInt("MaxZ", maxChunkZ);
            tag.putDouble("BaseAngle", baseAngle);
            tag.putDouble("Angle", angle);
            tag.putDouble("AxisX", axis.x);
            tag.putDouble("AxisY", axis.y);
            tag.putDouble("AxisZ", axis.z);
            tag.putDouble("NormalX", normal.x);
            tag.putDouble("NormalY", normal.y);
            tag.putDouble("NormalZ", normal.z);
            Pose3d.CODEC.encodeStart(NbtOps.INSTANCE, basePose).result()
                    .ifPresent(pose -> tag.put("Pose", pose));
            return tag;
        }
    }

    /** Rebuilds a frame from its saved form; {@code null} when the payload is unusable. */
    @Nullable
    public static Frame read(CompoundTag tag) {
        // Only Host and Pose are required. Missing numeric keys read as 0, so a frame saved
        // without bounds covers just chunk 0,0.
        if (!tag.hasUUID("Host") || !tag.contains("Pose")) {
            return null;
        }
        var dim = ResourceLocation.tryParse(tag.getString("Dimension"));
        Pose3d pose = dim == null ? null : Pose3d.CODEC.parse(NbtOps.INSTANCE, tag.get("Pose"))
                .result().orElse(null);
        if (dim == null || pose == null) {
            return null;
        }
        Frame frame = new Frame(tag.getUUID("Host"), ResourceKey.create(
                Registries.DIMENSION, dim));
        frame.minChunkX = tag.getInt("MinX");
        frame.minChunkZ = tag.getInt("MinZ");
        frame.maxChunkX = tag.getInt("MaxX");
        frame.maxChunkZ = tag.getInt("MaxZ");
        // rebase overwrites angle with BaseAngle, so the saved Angle must be applied after it, not
        // before.
        frame.rebase(pose, tag.getDouble("BaseAngle"),
                new Vec3(tag.getDouble("AxisX"), tag.getDouble("AxisY"), tag.getDouble("AxisZ")),
                new Vec3(tag.getDouble("NormalX"), tag.getDouble("NormalY"), tag.getDouble("NormalZ")));
        frame.setAngle(tag.getDouble("Angle"));
        return frame;
    }

    /** Installs a restored frame; an already tracked frame for the same host keeps precedence. */
    public static void restore(Frame frame) {
        // A frame already recorded from a live host during this session is newer than the saved
        // one and is kept.
        FRAMES.putIfAbsent(frame.host(), frame);
    }

    /** Records the host's current pose as the frame's base at {@code angle}. */
    public static void record(UUID host, ResourceKey<Level> dimension, ServerSubLevel sub,
                              double angle, Vec3 axis, Vec3 normal) {
        // An existing frame object is reused, so the dimension from its first record stays even if
        // a different one is passed.
        Frame frame = FRAMES.computeIfAbsent(host, id -> new Frame(id, dimension));
        fitBounds(frame, sub);
        frame.rebase(sub.logicalPose(), angle, axis, normal);
        // Set last, so the frame is only marked loaded once its bounds and pose are in place.
        frame.loaded = true;
    }

    /**
     * The host sub-level is unloading: a known frame is marked unloaded. An unknown host whose
     * plot carries track gets a resting frame at its current pose.
     */
    public static void onUnloaded(ServerSubLevel sub, ResourceKey<Level> dimension) {
        UUID host = sub.getUniqueId();
        Frame frame = FRAMES.get(host);
        if (frame != null) {
            frame.loaded = false;
            // A zero axis means no pivot was recorded, so the sub-level's current pose becomes the
            // new rest pose at angle 0.
            if (frame.axis.lengthSqr() == 0) { // no pivot recorded: keep the current pose as rest
                frame.rebase(sub.logicalPose(), 0, Vec3.ZERO, frame.normal);
            }
            return;
        }
        LevelPlot plot = sub.getPlot();
        // Only hosts with track inside their plot get a frame; others unload untracked.
        if (plot == null || !hostsTrack(dimension, plot.getChunkMin(), plot.getChunkMax())) {
            return;
        }
        frame = new Frame(host, dimension);
        fitBounds(frame, sub);
        frame.rebase(sub.logicalPose(), 0, Vec3.ZERO, new Vec3(0, 1, 0));
        FRAMES.put(host, frame);
    }

    /** The host sub-level is loaded again. */
    public static void onLoaded(UUID host) {
        Frame frame = FRAMES.get(host);
        if (frame != null) {
            frame.loaded = true;
        }
    }

    private static void fitBounds(Frame frame, ServerSubLevel sub) {
        LevelPlot plot = sub.getPlot();
        ChunkPos min = plot.getChunkMin();
        ChunkPos max = plot.getChunkMax();
        frame.minChunkX = min.x;
        frame.minChunkZ = min.z;
        frame.maxChunkX = max.x;
        frame.maxChunkZ = max.z;
    }

    /** Whether any track node of the dimension lies within the given chunk bounds. */
    private static boolean hostsTrack(ResourceKey<Level> dimension, ChunkPos min, ChunkPos max) {
        for (TrackGraph graph : networks()) {
            for (TrackNodeLocation node : graph.getNodes()) {
                if (node.dimension != dimension) continue;
                // Halve the node coordinates, then shift by 4 for the chunk. For example, x = 70
                // gives 35 and chunk 2, while x = -3 gives floor(-1.5) = -2 and chunk -1.
                int cx = Mth.floor(node.getX() / 2.0) >> 4;
                int cz = Mth.floor(node.getZ() / 2.0) >> 4;
                if (cx >= min.x && cx <= max.x && cz >= min.z && cz <= max.z) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Empty while Create's railways are not available. */
    private static List<TrackGraph> networks() {
        // Copy into a list so callers iterate a snapshot rather than the live network map.
        return Create.RAILWAYS == null
                ? List.of()
                : new ArrayList<>(Create.RAILWAYS.trackNetworks.values());
    }

    /** Unloaded frames whose bounds no longer hold any track. */
    public static List<UUID> orphans() {
        List<UUID> gone = new ArrayList<>();
        List<TrackGraph> graphs = networks();
        // Without railways or networks, nothing could host track and every unloaded frame would be
        // reported; returning early reports none instead.
        if (graphs.isEmpty()) {
            return gone;
        }
        for (Frame frame : FRAMES.values()) {
            if (frame.loaded) {
                continue;
            }
            ChunkPos min = new ChunkPos(frame.minChunkX, frame.minChunkZ);
            ChunkPos max = new ChunkPos(frame.maxChunkX, frame.maxChunkZ);
            if (!hostsTrack(frame.dimension, min, max)) {
                gone.add(frame.host());
            }
        }
        return gone;
    }

    /** The tracked frame for {@code host}, whether loaded or not. */
    @Nullable
    public static Frame frameOf(@Nullable UUID host) {
        return host == null ? null : FRAMES.get(host);
    }

    /** Sets the angle of {@code host}'s frame, if tracked. */
    public static void setAngle(@Nullable UUID host, double angle) {
        Frame frame = frameOf(host);
        if (frame != null) {
            frame.setAngle(angle);
        }
    }

    public static void onForget(Consumer<UUID> listener) {
        FORGET_LISTENERS.add(listener);
    }

    /** Drops the host's frame and notifies the forget listeners. */
    public static void forget(@Nullable UUID host) {
        if (host != null) {
            FRAMES.remove(host);
            // Listeners are notified even when no frame existed for the host.
            FORGET_LISTENERS.forEach(listener -> listener.accept(host));
        }
    }

    /** Drops everything. */
    public static void clear() {
        // Unlike forget, this does not notify the forget listeners.
        FRAMES.clear();
    }

    /** The frame containing a track node, or {@code null} when none does. */
    @Nullable
    public static Frame frameAt(@Nullable TrackNodeLocation node) {
        if (node == null || FRAMES.isEmpty() || node.dimension == null) {
            return null;
        }
        int cx = Mth.floor(node.getX() / 2.0) >> 4;
        int cz = Mth.floor(node.getZ() / 2.0) >> 4;
        // Bounds are inclusive. If bounds overlap, whichever frame the map yields first wins, and
        // that order is unspecified.
        for (Frame frame : FRAMES.values()) {
            if (frame.contains(node.dimension, cx, cz)) {
                return frame;
            }
        }
        return null;
    }

    /** The host whose frame contains {@code node}, or {@code null}. */
    @Nullable
    public static UUID hostId(@Nullable TrackNodeLocation node) {
        Frame frame = frameAt(node);
        return frame == null ? null : frame.host();
    }

    /** The current pose of the frame containing {@code node}, or {@code null}. */
    @Nullable
    public static Pose3dc poseAt(@Nullable TrackNodeLocation node) {
        Frame frame = frameAt(node);
        return frame == null ? null : frame.pose();
    }

    public static Collection<Frame> all() {
        // A live view of the map, not a copy: later record, forget and clear calls show through
        // it.
        return FRAMES.values();
    }

    /** Frames whose host is not loaded. */
    public static List<Frame> unloaded() {
        List<Frame> out = new ArrayList<>();
        for (Frame frame : FRAMES.values()) {
            if (!frame.loaded) {
                out.add(frame);
            }
        }
        return out;
    }
}
