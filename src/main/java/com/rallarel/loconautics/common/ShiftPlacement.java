package com.rallarel.loconautics.common;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;

/**
 * Placement facing that shift reverses.
 */
public final class ShiftPlacement {

    private ShiftPlacement() {
    }

    /**
     * The facing a placed block takes: toward the player by default,
     * away from the player while shift is held.
     */
    public static Direction facing(BlockPlaceContext context) {
        // The horizontal direction is the way the player looks, so its opposite points back at the
        // player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Player player = context.getPlayer();
        // Without a player, the block keeps the default facing toward where a player would stand.
        return player != null && player.isShiftKeyDown() ? facing.getOpposite() : facing;
    }
}
