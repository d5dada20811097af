// Stand-in for Minecraft: net.minecraft.world.item.BucketItem.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidUtil;

/** A bucket holding one fluid (or none). Used on a block with a fluid handler, it trades a bucketful with it (NeoForge). */
public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null || !FluidUtil.interactWithFluidHandler(player, context.getHand(), context.getLevel(), context.getClickedPos(), context.getClickedFace()))
            return InteractionResult.PASS;
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
}
