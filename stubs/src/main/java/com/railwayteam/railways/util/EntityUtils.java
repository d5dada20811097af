// Stand-in for Railways: com.railwayteam.railways.util.EntityUtils, helpers on players.
package com.railwayteam.railways.util;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class EntityUtils {
    private EntityUtils() {
    }

    /** Whether either of the player's hands holds a stack that passes the test. */
    public static boolean isHolding(Player player, Predicate<ItemStack> test) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (test.test(player.getItemInHand(hand))) {
                return true;
            }
        }
        return false;
    }
}
