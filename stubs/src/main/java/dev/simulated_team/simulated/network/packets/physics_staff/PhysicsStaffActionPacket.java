// Stand-in for Simulated: dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket, a staff action from a client.
package dev.simulated_team.simulated.network.packets.physics_staff;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffAction;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import foundry.veil.api.network.handler.PacketContext;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public class PhysicsStaffActionPacket {
    protected final PhysicsStaffAction action;
    @Nullable
    protected final UUID subLevelId;

    public PhysicsStaffActionPacket(PhysicsStaffAction action, @Nullable UUID subLevelId) {
        this.action = action;
        this.subLevelId = subLevelId;
    }

    public void handle(PacketContext context) {
        Player player = context.player();
        if (player == null || !(context.level() instanceof ServerLevel level)) return;
        PhysicsStaffServerHandler handler = PhysicsStaffServerHandler.get(level);
        switch (this.action) {
            case STOP_DRAG -> handler.stopDragging(player.getUUID());
            case TOGGLE_LOCK -> {
                if (this.subLevelId != null) handler.toggleLock(this.subLevelId);
            }
            case START_DRAG -> {
            }
        }
    }
}
