// Stand-in for Simulated: dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket, a staff action from a client.
package dev.simulated_team.simulated.network.packets.physics_staff;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffAction;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import foundry.veil.api.network.handler.PacketContext;
import io.netty.buffer.ByteBuf;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.jetbrains.annotations.Nullable;

/** Registered the first time it is used, as Simulated's content joins its registries here. */
public class PhysicsStaffActionPacket implements CustomPacketPayload {
    public static final Type<PhysicsStaffActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "physics_staff_action"));
    private static final StreamCodec<ByteBuf, Optional<UUID>> SUB_LEVEL = StreamCodec.of((buf, id) -> {
        ByteBufCodecs.BOOL.encode(buf, id.isPresent());
        id.ifPresent(uuid -> UUIDUtil.STREAM_CODEC.encode(buf, uuid));
    }, buf -> ByteBufCodecs.BOOL.decode(buf) ? Optional.of(UUIDUtil.STREAM_CODEC.decode(buf)) : Optional.empty());
    public static final StreamCodec<ByteBuf, PhysicsStaffActionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(i -> PhysicsStaffAction.values()[i], PhysicsStaffAction::ordinal), packet -> packet.action,
            SUB_LEVEL, packet -> Optional.ofNullable(packet.subLevelId),
            (action, id) -> new PhysicsStaffActionPacket(action, id.orElse(null)));

    static {
        new PayloadRegistrar("1").playToServer(TYPE, STREAM_CODEC, (packet, context) -> context.enqueueWork(() -> packet.handle(new PacketContext() {
            @Override
            public Player player() {
                return context.player();
            }

            @Override
            public Level level() {
                return context.player() == null ? null : context.player().level();
            }
        })));
    }

    protected final PhysicsStaffAction action;
    @Nullable
    protected final UUID subLevelId;

    public PhysicsStaffActionPacket(PhysicsStaffAction action, @Nullable UUID subLevelId) {
        this.action = action;
        this.subLevelId = subLevelId;
    }

    @Override
    public Type<PhysicsStaffActionPacket> type() {
        return TYPE;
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
                if (this.subLevelId != null) handler.startDragging(player, this.subLevelId);
            }
        }
    }
}
