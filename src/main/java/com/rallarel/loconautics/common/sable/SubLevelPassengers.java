package com.rallarel.loconautics.common.sable;

import com.rallarel.loconautics.LoconauticsConstants;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Moves the passengers of a sub level along with that car. Before the move the
 * riders are captured in the car's local frame; after it each one is placed at
 * the same spot on the landed car, facing the same way, carrying the car's
 * speed, and seated again if they sat before.
 */
@EventBusSubscriber(modid = "loconautics")
public final class SubLevelPassengers {

    // How far past the car's world bounds to look for riders.
    private static final double SEARCH_MARGIN = 2.0;
    // How far a body may sit outside the volume and still be a rider of it.
    private static final double STRAY_MARGIN = 1.0;
    // Extra height above the plot top that still counts as inside the car.
    private static final double HEADROOM = 3.0;
    /**
     * Converts per-tick motion into blocks per second for the traces; 0.5 blocks per tick shows as
     * 10.00 b/s.
     */
    private static final double TICKS_PER_SECOND = 20.0;
    // Delay of the first check on a restored player, then of each later one,
    // and the tick count after which the checks stop.
    private static final int WATCH_FIRST_TICKS = 5;
    /**
     * Checks run at 5, 7, 9, ... ticks after landing. A check re-arms only while its elapsed count
     * is under 60, so the last possible check runs at tick 61.
     */
    private static final int WATCH_LATER_TICKS = 2;
    private static final int WATCH_GIVE_UP_TICKS = 60;

    /** Watch checks waiting for their server tick. */
    private static final List<Later> LATER = new ArrayList<>();

    private record Later(MinecraftServer server, TickTask task) {
    }

    private SubLevelPassengers() {
    }

    /** A passenger, as the car left him, in the car's local frame. */
    public record Passenger(Entity entity, Vector3d localPos, Vector3d localVelocity,
                            Vector3d localLook, float yRot, float xRot, @Nullable BlockPos seatBlock) {
        /**
         * Overridden only to carry the nullable mark; the value is null when the rider sat on
         * nothing.
         */
        @Override
        @Nullable
        public BlockPos seatBlock() {
            return seatBlock;
        }
    }

    /** What the move carried along, and where the car's plot was centred. */
    public record Snapshot(List<Passenger> passengers, BlockPos fromCenter) {
    }

    public static Snapshot capture(ServerLevel level, ServerSubLevel sub) {
        Pose3dc pose = sub.logicalPose();
        BoundingBox3ic plot = sub.getPlot().getBoundingBox();
        BlockPos fromCenter = sub.getPlot().getCenterBlock();
        List<Passenger> passengers = new ArrayList<>();
        // With no plot bounds there is no volume to search, so the snapshot is empty and nobody
        // moves with the car.
        if (plot == null || plot.volume() <= 0) {
            trace("capture car={} has no plot bounds", shortId(sub));
            return new Snapshot(passengers, fromCenter);
        }
        // The margin catches riders standing on an edge or hanging just past the car's rotated
        // bounds.
        AABB area = worldArea(pose, plot).inflate(SEARCH_MARGIN);
        for (Entity entity : level.getEntities((Entity) null, area, e -> !e.isRemoved())) {
            Passenger passenger = passengerOf(entity, sub, pose, plot);
            if (passenger != null) {
                passengers.add(passenger);
            }
        }
        trace("capture car={} found {} in {} pos={} orient={}", shortId(sub), passengers.size(),
                level.dimension().location(), format(pose.position()), orientation(pose));
        return new Snapshot(passengers, fromCenter);
    }

    /**
     * Puts the captured riders back on the moved car, seats those who sat,
     * and keeps an eye on players for a few ticks afterwards.
     */
    public static void restore(ServerLevel destLevel, ServerSubLevel moved, Snapshot snapshot) {
        BlockPos toCenter = moved.getPlot().getCenterBlock();
        for (Passenger passenger : snapshot.passengers()) {
            Entity entity = passenger.entity();
            if (entity.isRemoved()) {
                trace("restore {} skipped, it was removed before the car landed", describe(entity));
                continue;
            }
            // The car's blocks moved with its plot, so its rider's spot moves as its seat does.
            passenger.localPos().add(toCenter.getX() - snapshot.fromCenter().getX(), 0, toCenter.getZ() - snapshot.fromCenter().getZ());
            Pose3dc pose = moved.logicalPose();
            // The stored local values are reused by later watch checks, so every transform writes
            // into a fresh vector.
            Vector3d world = pose.transformPosition(new Vector3d(passenger.localPos()), new Vector3d());
            Vector3d velocity = pose.transformNormal(new Vector3d(passenger.localVelocity()), new Vector3d());
            float[] angles = anglesAt(pose, passenger);
            trace("restore {} to {} pose pos={} orient={} local before={} car speed before={} yaw {} pitch {} target world={} target yaw {} pitch {}",
                    describe(entity), destLevel.dimension().location(), format(pose.position()), orientation(pose),
                    format(passenger.localPos()), speed(passenger.localVelocity()),
                    passenger.yRot(), passenger.xRot(), format(world), angles[0], angles[1]);
            // Load the chunk at the target spot so the entity can be placed there.
            destLevel.getChunk(BlockPos.containing(world.x, world.y, world.z));
            // Null means the rider stayed behind or was lost; it is neither given speed nor
            // seated.
            Entity landed = place(destLevel, entity, world, velocity, angles[0], angles[1]);
            if (landed == null) {
                continue;
            }
            // A dimension change can return a different entity object, so speed, facing and seat
            // go to the landed one, not the captured one.
            carry(landed, moved, velocity, angles[0], angles[1]);
            // The seat is found by the plot-centre shift, not through the pose.
            BlockPos seat = passenger.seatBlock() == null ? null
                    : shifted(passenger.seatBlock(), snapshot.fromCenter(), toCenter);
            sitBackDown(destLevel, seat, landed);
            Vector3d after = pose.transformPositionInverse(
                    new Vector3d(landed.getX(), landed.getY(), landed.getZ()), new Vector3d());
            Vec3 motion = landed.getDeltaMovement();
            trace("restore {} landed local after={} car speed after={} world={} vehicle={}",
                    describe(landed), format(after),
                    speed(pose.transformNormalInverse(new Vector3d(motion.x, motion.y, motion.z), new Vector3d())),
                    format(new Vector3d(landed.getX(), landed.getY(), landed.getZ())), landed.getVehicle() != null);
            // Only players are watched; other entities are placed once.
            if (landed instanceof ServerPlayer player) {
                watch(destLevel, moved, passenger, seat, player, 0);
            }
        }
    }

    // An entity is a passenger of this car if this car tracks it, or if no
    // sub level tracks it and it stands inside the car's volume.
    @Nullable
    private static Passenger passengerOf(Entity entity, ServerSubLevel sub, Pose3dc pose, BoundingBox3ic plot) {
        // Computed up front so every skip trace can show where the entity stood in the car.
        Vector3d local = pose.transformPositionInverse(
                new Vector3d(entity.getX(), entity.getY(), entity.getZ()), new Vector3d());
        Entity vehicle = entity.getVehicle();
        // A vehicle inside some sub level is not skipped; its rider is kept here and its seat
        // block recorded.
        if (vehicle != null && Sable.HELPER.getContaining(vehicle) == null) {
            // Its vehicle is not part of a sub level; the vehicle moves it.
            trace("capture skip {} local={} it rides {} which carries it",
                    describe(entity), format(local), describe(vehicle));
            return null;
        }
        // An entity this car tracks counts as a rider wherever it stands; only untracked ones need
        // the volume test.
        SubLevel tracking = Sable.HELPER.getTrackingSubLevel(entity);
        if (tracking != null) {
            if (!tracking.getUniqueId().equals(sub.getUniqueId())) {
                // Another sub level tracks it.
                trace("capture skip {} local={} it is tracked by another body",
                        describe(entity), format(local));
                return null;
            }
        } else if (!inVolume(local, plot, 0.0)) {
            // Neither tracked nor standing in this car.
            trace("capture skip {} local={} not tracked and outside the car volume",
                    describe(entity), format(local));
            return null;
        }
        // Known movement is per tick, in world axes; it is stored in the car's axes so it turns
        // with the car.
        Vec3 known = entity.getKnownMovement();
        Vector3d localVelocity = pose.transformNormalInverse(
                new Vector3d(known.x, known.y, known.z), new Vector3d());
        Vec3 look = entity.calculateViewVector(entity.getXRot(), entity.getYRot());
        Vector3d localLook = pose.transformNormalInverse(new Vector3d(look.x, look.y, look.z), new Vector3d());
        // Only the block holding the vehicle is kept; sitBackDown later requires a SeatBlock
        // there.
        BlockPos seatBlock = vehicle == null ? null : BlockPos.containing(vehicle.position());
        trace("capture {} tracked={} local={} car speed={} world delta={} yaw {} pitch {} seat={}",
                describe(entity), tracking != null, format(local), speed(localVelocity),
                format(new Vector3d(known.x, known.y, known.z)), entity.getYRot(), entity.getXRot(),
                seatBlock == null ? "none" : seatBlock.toShortString());
        return new Passenger(entity, local, localVelocity, localLook,
                entity.getYRot(), entity.getXRot(), seatBlock);
    }

    // Moves the entity to the target spot, changing dimension if needed.
    // Returns the entity that arrived, or null if it could not be moved.
    @Nullable
    private static Entity place(ServerLevel destLevel, Entity entity, Vector3d world,
                                Vector3d velocity, float yRot, float xRot) {
        // In the same level the entity keeps its identity. A player is moved through its
        // connection so its client follows; others are moved in place.
        if (entity.level() == destLevel) {
            if (entity instanceof ServerPlayer player) {
                player.connection.teleport(world.x, world.y, world.z, yRot, xRot);
            } else {
                entity.moveTo(world.x, world.y, world.z, yRot, xRot);
            }
            return entity;
        }
        if (!entity.canChangeDimensions(entity.level(), destLevel)) {
            trace("restore {} stays behind, its type cannot change dimension", describe(entity));
            return null;
        }
        // DO_NOTHING adds no effect on arrival; position, speed and facing come from the car.
        Entity landed = entity.changeDimension(new DimensionTransition(destLevel,
                new Vec3(world.x, world.y, world.z),
                new Vec3(velocity.x, velocity.y, velocity.z),
                yRot, xRot, DimensionTransition.DO_NOTHING));
        if (landed == null) {
            trace("restore {} lost, changeDimension returned nothing", describe(entity));
            return null;
        }
        // The portal cooldown keeps a nearby portal from sending them straight on.
        landed.setPortalCooldown();
        return landed;
    }

    // Gives the entity the car's speed and its facing, clears its fall distance
    // and makes the moved car the sub level that tracks it.
    private static void carry(Entity entity, ServerSubLevel moved, Vector3d velocity, float yRot, float xRot) {
        // Only pitch is set here; yaw was already given to place.
        entity.setDeltaMovement(velocity.x, velocity.y, velocity.z);
        entity.setXRot(xRot);
        entity.resetFallDistance();
        if (entity instanceof LivingEntity living) {
            // Head and body too, so it faces the way it looked.
            living.setYHeadRot(yRot);
            living.setYBodyRot(yRot);
        }
        // Sends the restored motion to the player's client.
        if (entity instanceof ServerPlayer) {
            // The server then sends the new motion to that player's client.
            entity.hurtMarked = true;
        }
        ((EntityMovementExtension) entity).sable$setTrackingSubLevel(moved);
    }

    // Checks a restored player a few ticks later and again until they are seated,
    // back inside the car, gone, or the time runs out; a player who strayed off
    // the car is put back on it.
    private static void watch(ServerLevel destLevel, ServerSubLevel moved, Passenger passenger,
                              @Nullable BlockPos seat, ServerPlayer player, int elapsed) {
        // The first check waits longer, then they come every two ticks.
        int delay = elapsed == 0 ? WATCH_FIRST_TICKS : WATCH_LATER_TICKS;
        MinecraftServer server = destLevel.getServer();
        // Each check is a task queued for a later server tick; re-arming queues the next one.
        later(server, server.getTickCount() + delay, () -> {
            int now = elapsed + delay;
            // A player who changed dimension in the meantime is no longer this car's rider.
            if (player.isRemoved() || moved.isRemoved() || player.level() != destLevel) {
                trace("watch {} ended at {} ticks, player or car is gone", describe(player), now);
                return;
            }
            // Seating is retried on every check; a seated player needs no further watching.
            sitBackDown(destLevel, seat, player);
            if (player.getVehicle() != null) {
                trace("watch {} ended at {} ticks, seated", describe(player), now);
                return;
            }
            Pose3dc pose = moved.logicalPose();
            Vector3d local = pose.transformPositionInverse(
                    new Vector3d(player.getX(), player.getY(), player.getZ()), new Vector3d());
            // The stray margin gives a block of slack at the sides and bottom before a player
            // counts as off the car.
            if (inVolume(local, moved.getPlot().getBoundingBox(), STRAY_MARGIN)) {
                // Still on the car, nothing to put back.
                trace("watch {} settled at {} ticks, local={}", describe(player), now, format(local));
                return;
            }
            Vector3d world = pose.transformPosition(new Vector3d(passenger.localPos()), new Vector3d());
            Vector3d velocity = pose.transformNormal(new Vector3d(passenger.localVelocity()), new Vector3d());
            float[] angles = anglesAt(pose, passenger);
            trace("watch {} strayed at {} ticks, local={} put back at {}",
                    describe(player), now, format(local), format(world));
            // The player is known to be in destLevel, so this takes the same-level teleport path.
            Entity landed = place(destLevel, player, world, velocity, angles[0], angles[1]);
            if (landed != null) {
                carry(landed, moved, velocity, angles[0], angles[1]);
            }
            // A player is put back until the count reaches the limit, even if he strays again.
            if (now < WATCH_GIVE_UP_TICKS) {
                watch(destLevel, moved, passenger, seat, player, now);
            }
        });
    }

    // Runs the task after the server tick that reaches the given tick; the server runs a told
    // task as soon as it has time, whatever its tick.
    private static void later(MinecraftServer server, int target, Runnable task) {
        LATER.add(new Later(server, new TickTask(target, task)));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        List<TickTask> due = new ArrayList<>();
        // Tasks left by a server that has stopped are dropped.
        LATER.removeIf(l -> l.server() != server
                || l.task().getTick() <= server.getTickCount() && due.add(l.task()));
        due.forEach(TickTask::run);
    }

    // Seats the entity on the given seat block of the landed car, if it is not
    // riding anything yet.
    private static void sitBackDown(ServerLevel destLevel, @Nullable BlockPos seat, Entity entity) {
        // An entity already riding something is left alone.
        if (seat == null || entity.getVehicle() != null) {
            return;
        }
        // The seat may have been broken or replaced during the move.
        if (!(destLevel.getBlockState(seat).getBlock() instanceof SeatBlock)) {
            // No seat there any more.
            return;
        }
        SeatBlock.sitDown(destLevel, seat, entity);
    }

    // Moves a seat position from the old plot to the new one by the shift of the
    // plot centres in X and Z; the height is kept.
    private static BlockPos shifted(BlockPos seat, BlockPos fromCenter, BlockPos toCenter) {
        // For example, seat (105, 64, -3) moved from centre (100, 64, 0) to (200, 70, 50) gives
        // (205, 64, 47). The Y shift of the centres is ignored.
        return new BlockPos(seat.getX() - fromCenter.getX() + toCenter.getX(),
                seat.getY(),
                seat.getZ() - fromCenter.getZ() + toCenter.getZ());
    }

    /**
     * Gives the rider's local look in world yaw and pitch, in degrees, for the current pose.
     * Returns {yaw, pitch}.
     */
    private static float[] anglesAt(Pose3dc pose, Passenger passenger) {
        Vector3d look = pose.transformNormal(new Vector3d(passenger.localLook()), new Vector3d());
        double flat = Math.sqrt(look.x * look.x + look.z * look.z);
        // Looking straight up or down leaves no horizontal part to take a yaw from, so the
        // captured yaw is kept. Otherwise a look along +Z gives 0 and along -X gives 90.
        float yaw = flat < 1.0E-6 ? passenger.yRot()
                : (float) (Mth.atan2(-look.x, look.z) * (180.0F / (float) Math.PI));
        // Pitch is positive looking down: a look of (0, -1, 0) gives 90.
        float pitch = (float) (-Mth.atan2(look.y, flat) * (180.0F / (float) Math.PI));
        return new float[]{yaw, pitch};
    }

    /**
     * World box around the rotated plot, made from the min and max of its eight transformed
     * corners.
     */
    private static AABB worldArea(Pose3dc pose, BoundingBox3ic plot) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        Vector3d corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            // Plot bounds are inclusive block coordinates, so the far faces sit at max + 1.
            corner.set((i & 1) == 0 ? plot.minX() : plot.maxX() + 1.0,
                    (i & 2) == 0 ? plot.minY() : plot.maxY() + 1.0,
                    (i & 4) == 0 ? plot.minZ() : plot.maxZ() + 1.0);
            pose.transformPosition(corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Sides and bottom get the margin; the top always allows HEADROOM instead, so even a zero
     * margin admits riders up to three blocks above the plot.
     */
    private static boolean inVolume(Vector3d local, BoundingBox3ic plot, double margin) {
        return local.x >= plot.minX() - margin && local.x <= plot.maxX() + 1.0 + margin
                && local.y >= plot.minY() - margin && local.y <= plot.maxY() + 1.0 + HEADROOM
                && local.z >= plot.minZ() - margin && local.z <= plot.maxZ() + 1.0 + margin;
    }

    /** Diagnostic trace, logged at info. */
    private static void trace(String message, Object... args) {
        LoconauticsConstants.LOGGER.info("[rider] " + message, args);
    }

    private static String describe(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " " + entity.getScoreboardName();
    }

    private static String shortId(ServerSubLevel sub) {
        // The first eight characters of the UUID, for short log lines.
        return sub.getUniqueId().toString().substring(0, 8);
    }

    private static String format(Vector3dc v) {
        return String.format("(%.2f %.2f %.2f)", v.x(), v.y(), v.z());
    }

    // A per-tick motion in blocks per second: three axes, then the magnitude.
    private static String speed(Vector3d perTick) {
        return String.format("(%.2f %.2f %.2f) %.2f b/s",
                perTick.x * TICKS_PER_SECOND, perTick.y * TICKS_PER_SECOND, perTick.z * TICKS_PER_SECOND,
                perTick.length() * TICKS_PER_SECOND);
    }

    // The world yaw of the car's local +Z axis, in degrees.
    private static String orientation(Pose3dc pose) {
        // Uses the same yaw convention as anglesAt.
        Vector3d forward = pose.orientation().transform(new Vector3d(0.0, 0.0, 1.0));
        return String.format("yaw %.1f", Math.toDegrees(Math.atan2(-forward.x, forward.z)));
    }

}
