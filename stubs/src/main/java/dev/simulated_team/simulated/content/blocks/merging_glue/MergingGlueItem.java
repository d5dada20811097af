// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueItem, merging glue a player spreads on two faces.
package dev.simulated_team.simulated.content.blocks.merging_glue;

import dev.simulated_team.simulated.network.packets.PlaceMergingGluePacket;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.network.PacketDistributor;
import org.jetbrains.annotations.Nullable;

/**
 * Used on the client: the first face clicked is remembered, the second sends a {@link PlaceMergingGluePacket} with a
 * glue in the cell before each face, facing into the clicked block (the first one's body pulls the second's).
 */
public class MergingGlueItem extends Item {
    @Nullable
    private static BlockPos firstPos;
    @Nullable
    private static Direction firstFace;

    public MergingGlueItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        BlockPos pos = context.getClickedPos();
        Direction face = context.getClickedFace();
        if (firstPos == null || firstPos.equals(pos)) {
            firstPos = pos;
            firstFace = face;
            return InteractionResult.SUCCESS;
        }
        PacketDistributor.sendToServer(new PlaceMergingGluePacket(firstPos.relative(firstFace), firstFace.getOpposite(),
                pos.relative(face), face.getOpposite()));
        firstPos = null;
        firstFace = null;
        return InteractionResult.SUCCESS;
    }
}
