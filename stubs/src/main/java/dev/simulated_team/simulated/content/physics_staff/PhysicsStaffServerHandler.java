// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler, a level's staff drags and locked bodies.
package dev.simulated_team.simulated.content.physics_staff;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.network.packets.physics_staff.ClientboundPhysicsStaffLocksPacket;
import foundry.veil.api.network.VeilPacketManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PhysicsStaffServerHandler {
    /** One player dragging one body. */
    public static class DragSession {
        private final ServerSubLevel subLevel;

        public DragSession(ServerSubLevel subLevel) {
            this.subLevel = subLevel;
        }
    }

    private static final Map<ServerLevel, PhysicsStaffServerHandler> HANDLERS = new WeakHashMap<>();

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

    public void stopDragging(UUID player) {
        this.draggingSessions.remove(player);
    }

    public boolean isLocked(SubLevel subLevel) {
        return this.locks.containsKey(subLevel.getUniqueId());
    }

    public void removeLock(SubLevel subLevel) {
        this.locks.remove(subLevel.getUniqueId());
    }

    /** Locks or frees the body and sends the level's locks to its players. */
    public void toggleLock(UUID subLevelId) {
        if (this.locks.remove(subLevelId) == null) this.locks.put(subLevelId, this.level.getGameTime());
        ClientboundPhysicsStaffLocksPacket packet = new ClientboundPhysicsStaffLocksPacket(this.level.dimension(), List.copyOf(this.locks.keySet()));
        for (ServerPlayer player : this.level.players()) VeilPacketManager.player(player).sendPacket(new ClientboundCustomPayloadPacket(packet));
    }
}
