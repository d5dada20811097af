// Stand-in for Create: com.simibubi.create.content.equipment.goggles.GogglesItem.
package com.simibubi.create.content.equipment.goggles;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** Engineer's goggles; other mods add ways a player counts as wearing them. */
public class GogglesItem extends Item {
    private static final List<Predicate<Player>> IS_WEARING_PREDICATES = new ArrayList<>();

    static {
        addIsWearingPredicate(player -> player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof GogglesItem);
    }

    public GogglesItem(Properties properties) {
        super(properties);
    }

    public static void addIsWearingPredicate(Predicate<Player> predicate) {
        IS_WEARING_PREDICATES.add(predicate);
    }

    public static boolean isWearingGoggles(Player player) {
        for (Predicate<Player> predicate : IS_WEARING_PREDICATES)
            if (predicate.test(player))
                return true;
        return false;
    }
}
