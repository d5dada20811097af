// Stand-in for Create: com.simibubi.create.content.equipment.wrench.WrenchItem.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/** Turns a wrenchable block when used on it, or picks it up when the player sneaks. */
public class WrenchItem extends Item {
    public WrenchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // No mayBuild check, so players barred from building still wrench blocks, unlike Create.
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        if (!(state.getBlock() instanceof IWrenchable wrenchable))
            return super.useOn(context);
        Player player = context.getPlayer();
        return player != null && player.isShiftKeyDown() ? wrenchable.onSneakWrenched(state, context)
            : wrenchable.onWrenched(state, context);
    }
}
