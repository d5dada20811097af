// Stand-in for Create: com.simibubi.create.content.contraptions.glue.SuperGlueItem, super glue a player spreads over a box of blocks.
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.network.PacketDistributor;
import org.jetbrains.annotations.Nullable;

/**
 * Used on the client: the first block clicked is one corner of the selection, the second the other, which sends a
 * {@link SuperGlueSelectionPacket} for the box between them.
 */
public class SuperGlueItem extends Item {
    @Nullable
    private static BlockPos firstPos;

    public SuperGlueItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!context.getLevel().isClientSide)
            return InteractionResult.SUCCESS;
        if (firstPos == null) {
            firstPos = context.getClickedPos();
            return InteractionResult.SUCCESS;
        }
        PacketDistributor.sendToServer(new SuperGlueSelectionPacket(firstPos, context.getClickedPos()));
        firstPos = null;
        return InteractionResult.SUCCESS;
    }
}
