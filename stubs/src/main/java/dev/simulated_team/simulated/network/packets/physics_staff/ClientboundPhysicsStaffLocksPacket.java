// Stand-in for Simulated: dev.simulated_team.simulated.network.packets.physics_staff.ClientboundPhysicsStaffLocksPacket, a level's locked bodies sent to its players.
package dev.simulated_team.simulated.network.packets.physics_staff;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;
import foundry.veil.api.network.handler.PacketContext;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registered with the client's payload handlers the first time it is used, as Veil registers Simulated's packets. */
public record ClientboundPhysicsStaffLocksPacket(ResourceKey<Level> dimension, List<UUID> locks) implements CustomPacketPayload {
    public static final Type<ClientboundPhysicsStaffLocksPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "physics_staff_locks"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPhysicsStaffLocksPacket> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC.map(id -> ResourceKey.create(Registries.DIMENSION, id), ResourceKey::location),
            ClientboundPhysicsStaffLocksPacket::dimension,
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list()), ClientboundPhysicsStaffLocksPacket::locks,
            ClientboundPhysicsStaffLocksPacket::new);

    static {
        new PayloadRegistrar("1").playToClient(TYPE, STREAM_CODEC, (packet, context) -> packet.handle(new PacketContext() {
            @Override
            public Player player() {
                return context.player();
            }

            @Override
            public Level level() {
                return context.player() == null ? null : context.player().level();
            }
        }));
    }

    @Override
    public Type<ClientboundPhysicsStaffLocksPacket> type() {
        return TYPE;
    }

    /** On the client: the locks are handed to the staff's client handler. */
    public void handle(PacketContext context) {
        PhysicsStaffClientHandler.INSTANCE.setLocks(this.dimension, this.locks);
    }
}
