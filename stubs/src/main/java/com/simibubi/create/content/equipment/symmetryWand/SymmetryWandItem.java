// Stand-in for Create: com.simibubi.create.content.equipment.symmetryWand.SymmetryWandItem.
package com.simibubi.create.content.equipment.symmetryWand;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 * Has no use behaviour of its own, unlike Create's wand.
 */
public class SymmetryWandItem extends Item {
    public SymmetryWandItem(Properties properties) {
        super(properties);
    }

    /** Whether a symmetry wand is in one of the player's nine hotbar slots. */
    public static boolean presentInHotbar(Player player) {
        for (int i = 0; i < 9; i++)
            if (player.getInventory().getItem(i).getItem() instanceof SymmetryWandItem)
                return true;
        return false;
    }
}
