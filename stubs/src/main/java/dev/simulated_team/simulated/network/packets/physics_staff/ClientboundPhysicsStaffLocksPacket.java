// Stand-in for Simulated: dev.simulated_team.simulated.network.packets.physics_staff.ClientboundPhysicsStaffLocksPacket, a level's locked bodies sent to its players.
package dev.simulated_team.simulated.network.packets.physics_staff;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;
import foundry.veil.api.network.handler.PacketContext;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record ClientboundPhysicsStaffLocksPacket(ResourceKey<Level> dimension, List<UUID> locks) implements CustomPacketPayload {
    public static final Type<ClientboundPhysicsStaffLocksPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "physics_staff_locks"));

    @Override
    public Type<ClientboundPhysicsStaffLocksPacket> type() {
        return TYPE;
    }

    /** On the client: the locks are handed to the staff's client handler. */
    public void handle(PacketContext context) {
        PhysicsStaffClientHandler.INSTANCE.setLocks(this.dimension, this.locks);
    }
}
