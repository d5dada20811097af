// Stand-in for Create: com.simibubi.create.content.logistics.packagePort.PackagePortConfigurationPacket.
package com.simibubi.create.content.logistics.packagePort;

import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * What a package port's screen sends when it closes: the address typed in its box. Registered the first time it is
 * used, as Create's content joins its registries here.
 */
public record PackagePortConfigurationPacket(BlockPos pos, String newFilter) implements CustomPacketPayload {
    public static final Type<PackagePortConfigurationPacket> TYPE = new Type<>(Create.asResource("configure_package_port"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PackagePortConfigurationPacket> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, PackagePortConfigurationPacket::pos, ByteBufCodecs.STRING_UTF8, PackagePortConfigurationPacket::newFilter,
        PackagePortConfigurationPacket::new);

    static {
        // A player within reach of the port sets its address.
        new PayloadRegistrar("1").playToServer(TYPE, STREAM_CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && player.canInteractWithBlock(packet.pos, 4)
                && player.level().getBlockEntity(packet.pos) instanceof PostboxBlockEntity port) {
                port.addressFilter = packet.newFilter;
                port.notifyUpdate();
            }
        }));
    }

    @Override
    public Type<PackagePortConfigurationPacket> type() {
        return TYPE;
    }
}
