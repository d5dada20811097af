/*
 * Toggles a conductor-hat flag on a client-side entity found by its network id. The codec sends
 * the id as a VarInt and the flag as a boolean. On the main thread, the handler looks up the
 * client level and the entity, then writes or removes the "TrainHat" key in the entity's
 * persistent data.
 */
package com.rallarel.loconautics.network.packets.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.ClientAccess;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> clients: show/hide the conductor hat on an entity. The flag is
 *  mirrored into the entity's persistent data. */
public record ConductorHatPacket(int entityId, boolean conductor)
        implements CustomPacketPayload {

    public static final Type<ConductorHatPacket> TYPE =
            new Type<>(LoconauticsConstants.id("conductor_hat"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ConductorHatPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ConductorHatPacket::entityId,
            ByteBufCodecs.BOOL, ConductorHatPacket::conductor,
            ConductorHatPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ConductorHatPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Level level = ClientAccess.level();
            // If there is no client level yet, or the entity is not loaded on this client, the
            // packet is dropped and the flag is not kept for later.
            if (level == null) return;
            Entity entity = level.getEntity(p.entityId());
            if (entity == null) return;
            // Showing stores true under "TrainHat", while hiding removes the key instead of
            // storing false, so an absent key means no hat.
            if (p.conductor()) entity.getPersistentData().putBoolean("TrainHat", true);
            else entity.getPersistentData().remove("TrainHat");
        });
    }
}
