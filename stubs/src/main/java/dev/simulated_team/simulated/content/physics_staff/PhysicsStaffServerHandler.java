// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler, a level's staff drags and locked bodies.
package dev.simulated_team.simulated.content.physics_staff;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.network.packets.physics_staff.ClientboundPhysicsStaffLocksPacket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * At the end of each physics step, a dragged body has the impulse that gives it the velocity to reach the point its
 * player looks at, as far off as it was when grabbed, within {@link #CATCH_UP_SECONDS}, queued in its staff force group
 * for the next step (spin is taken off too); each step, a locked body is held still.
 */
public class PhysicsStaffServerHandler {
    /** How long a dragged body takes to reach the point looked at. */
    private static final double CATCH_UP_SECONDS = 0.25;
    private static final ForceGroup DRAG = new ForceGroup(ResourceLocation.fromNamespaceAndPath("simulated", "physics_staff"));

    /** One player dragging one body, held as far from the player's eyes as when grabbed. */
    public static class DragSession {
        private final ServerSubLevel subLevel;
        private final double distance;

        public DragSession(ServerSubLevel subLevel, double distance) {
            this.subLevel = subLevel;
            this.distance = distance;
        }
    }

    private static final Map<ServerLevel, PhysicsStaffServerHandler> HANDLERS = new WeakHashMap<>();

    static {
        SableEventPlatform.INSTANCE.onPhysicsTick((system, timeStep) -> {
            PhysicsStaffServerHandler handler;
            synchronized (PhysicsStaffServerHandler.class) {
                handler = HANDLERS.get(system.getLevel());
            }
            if (handler != null) handler.physicsTick(system);
        });
        SableEventPlatform.INSTANCE.onPostPhysicsTick((system, timeStep) -> {
            PhysicsStaffServerHandler handler;
            synchronized (PhysicsStaffServerHandler.class) {
                handler = HANDLERS.get(system.getLevel());
            }
            if (handler != null) handler.queueDrags(system);
        });
    }

    /** Player id to the drag in progress. */
    private final Map<UUID, DragSession> draggingSessions = new HashMap<>();
    /** Locked sub-level id to the time it was locked (game time). */
    private final Map<UUID, Long> locks = new HashMap<>();
    private final ServerLevel level;

    private PhysicsStaffServerHandler(ServerLevel level) {
        this.level = level;
    }

    public static synchronized PhysicsStaffServerHandler get(ServerLevel level) {
        return HANDLERS.computeIfAbsent(level, PhysicsStaffServerHandler::new);
    }

    /** The player grabs the body; a locked body cannot be dragged. */
    public void startDragging(Player player, UUID subLevelId) {
        if (this.locks.containsKey(subLevelId)
                || !(SubLevelContainer.getContainer(this.level).getSubLevel(subLevelId) instanceof ServerSubLevel sub)) return;
        Vector3d at = sub.logicalPose().position();
        this.draggingSessions.put(player.getUUID(), new DragSession(sub, player.getEyePosition().distanceTo(new Vec3(at.x, at.y, at.z))));
    }

    public void stopDragging(UUID player) {
        this.draggingSessions.remove(player);
    }

    public boolean isLocked(SubLevel subLevel) {
        return this.locks.containsKey(subLevel.getUniqueId());
    }

    public void removeLock(SubLevel subLevel) {
        this.locks.remove(subLevel.getUniqueId());
    }

    /** Locks or frees the body (a locked body is let go by whoever drags it) and sends the level's locks to its players. */
    public void toggleLock(UUID subLevelId) {
        if (this.locks.remove(subLevelId) == null) {
            this.locks.put(subLevelId, this.level.getGameTime());
            this.draggingSessions.values().removeIf(session -> session.subLevel.getUniqueId().equals(subLevelId));
        }
        PacketDistributor.sendToPlayersInDimension(this.level,
                new ClientboundPhysicsStaffLocksPacket(this.level.dimension(), List.copyOf(this.locks.keySet())));
    }

    private void physicsTick(SubLevelPhysicsSystem system) {
        for (UUID id : this.locks.keySet()) {
            if (SubLevelContainer.getContainer(this.level).getSubLevel(id) instanceof ServerSubLevel locked) system.getPipeline().resetVelocity(locked);
        }
    }

    private void queueDrags(SubLevelPhysicsSystem system) {
        PhysicsPipeline pipeline = system.getPipeline();
        this.draggingSessions.entrySet().removeIf(entry -> entry.getValue().subLevel.isRemoved());
        for (Map.Entry<UUID, DragSession> entry : this.draggingSessions.entrySet()) {
            Player player = this.level.getPlayerByUUID(entry.getKey());
            ServerSubLevel sub = entry.getValue().subLevel;
            MassData mass = sub.getMassTracker();
            if (player == null || mass.isInvalid()) continue;
            Vec3 target = player.getEyePosition().add(player.getLookAngle().scale(entry.getValue().distance));
            Vector3d linear = new Vector3d(target.x, target.y, target.z).sub(sub.logicalPose().position()).div(CATCH_UP_SECONDS)
                    .sub(pipeline.getLinearVelocity(sub, new Vector3d())).mul(mass.getMass());
            Quaterniondc orientation = sub.logicalPose().orientation();
            Vector3d spin = orientation.transformInverse(pipeline.getAngularVelocity(sub, new Vector3d()));
            ForceTotal total = sub.getOrCreateQueuedForceGroup(DRAG).getForceTotal();
            total.applyLinearImpulse(orientation.transformInverse(linear));
            total.applyAngularImpulse(mass.getInertiaTensor().transform(spin).negate());
        }
    }
}
