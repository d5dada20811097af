// Stand-in for Simulated: dev.simulated_team.simulated.network.packets.PlaceMergingGluePacket, a client placing a pair of merging glue.
package dev.simulated_team.simulated.network.packets;

import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;
import dev.simulated_team.simulated.index.SimItems;
import foundry.veil.api.network.handler.ServerPacketContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A glue goes in the cell parentPos, facing parentFacing into the block it sticks to, and one in childPos facing
 * childFacing; the parent's glue pulls the child's. Registered the first time it is used, as Simulated's content
 * joins its registries here.
 */
public record PlaceMergingGluePacket(BlockPos parentPos, Direction parentFacing, BlockPos childPos, Direction childFacing)
        implements CustomPacketPayload {
    public static final Type<PlaceMergingGluePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "place_merging_glue"));
    private static final StreamCodec<io.netty.buffer.ByteBuf, Direction> DIRECTION = ByteBufCodecs.idMapper(Direction::from3DDataValue, Direction::get3DDataValue);
    public static final StreamCodec<RegistryFriendlyByteBuf, PlaceMergingGluePacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, PlaceMergingGluePacket::parentPos, DIRECTION, PlaceMergingGluePacket::parentFacing,
            BlockPos.STREAM_CODEC, PlaceMergingGluePacket::childPos, DIRECTION, PlaceMergingGluePacket::childFacing, PlaceMergingGluePacket::new);

    static {
        new PayloadRegistrar("1").playToServer(TYPE, STREAM_CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) packet.handle(new ServerPacketContext() {
                @Override
                public Player player() {
                    return player;
                }

                @Override
                public ServerLevel level() {
                    return player.serverLevel();
                }
            });
        }));
    }

    @Override
    public Type<PlaceMergingGluePacket> type() {
        return TYPE;
    }

    /** Places the pair where both cells are free and the player holds merging glue (one is used up, but in creative). */
    public void handle(ServerPacketContext context) {
        Player player = context.player();
        ServerLevel level = context.level();
        if (player == null || level == null || !level.getBlockState(this.parentPos).isAir() || !level.getBlockState(this.childPos).isAir()
                || this.parentPos.equals(this.childPos)) return;
        InteractionHand hand = player.getMainHandItem().is(SimItems.MERGING_GLUE.get()) ? InteractionHand.MAIN_HAND
                : player.getOffhandItem().is(SimItems.MERGING_GLUE.get()) ? InteractionHand.OFF_HAND : null;
        if (hand == null) return;
        ItemStack glue = player.getItemInHand(hand);
        if (!player.getAbilities().instabuild) glue.shrink(1);
        level.setBlock(this.parentPos, SimBlocks.MERGING_GLUE.getDefaultState().setValue(BlockStateProperties.FACING, this.parentFacing), 3);
        level.setBlock(this.childPos, SimBlocks.MERGING_GLUE.getDefaultState().setValue(BlockStateProperties.FACING, this.childFacing), 3);
        if (level.getBlockEntity(this.parentPos) instanceof MergingGlueBlockEntity parent
                && level.getBlockEntity(this.childPos) instanceof MergingGlueBlockEntity child)
            parent.startControlling(child);
    }
}
