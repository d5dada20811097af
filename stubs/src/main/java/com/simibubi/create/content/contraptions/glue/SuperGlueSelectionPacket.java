// Stand-in for Create: com.simibubi.create.content.contraptions.glue.SuperGlueSelectionPacket, the box of blocks a player glued.
package com.simibubi.create.content.contraptions.glue;

import com.simibubi.create.AllItems;
import com.simibubi.create.Create;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * What the client sends when a player has selected a box with super glue: its two corner blocks. Registered the first
 * time it is used, as Create's content joins its registries here.
 */
public record SuperGlueSelectionPacket(BlockPos from, BlockPos to) implements CustomPacketPayload {
    public static final Type<SuperGlueSelectionPacket> TYPE = new Type<>(Create.asResource("super_glue_selection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SuperGlueSelectionPacket> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, SuperGlueSelectionPacket::from, BlockPos.STREAM_CODEC, SuperGlueSelectionPacket::to,
        SuperGlueSelectionPacket::new);

    static {
        // This stub adds the glue without using up any super glue, whereas Create's handler takes
        // glue from the player.
        new PayloadRegistrar("1").playToServer(TYPE, STREAM_CODEC, (packet, context) -> context.enqueueWork(() -> {
            // A player holding super glue, within reach of the box, glues it.
            if (context.player() instanceof ServerPlayer player && AllItems.SUPER_GLUE.isIn(player.getMainHandItem())
                && player.canInteractWithBlock(packet.to, 4))
                player.level().addFreshEntity(new SuperGlueEntity(player.level(), SuperGlueEntity.span(packet.from, packet.to)));
        }));
    }

    @Override
    public Type<SuperGlueSelectionPacket> type() {
        return TYPE;
    }
}
