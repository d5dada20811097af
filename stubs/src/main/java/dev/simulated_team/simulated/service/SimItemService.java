// Stand-in for Simulated: dev.simulated_team.simulated.service.SimItemService, item facts the mod reads.
package dev.simulated_team.simulated.service;

import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SimItemService {
    public static final SimItemService INSTANCE = new SimItemService();

    /** Vanilla furnace burn times, in ticks, of the fuels the stand-in knows. */
    private static final Map<Item, Integer> BURN_TIMES = Map.of(Items.COAL, 1600);

    /** Ticks the stack burns for in a furnace; 0 for what does not burn. */
    public int getBurnTime(ItemStack stack) {
        return stack.isEmpty() ? 0 : BURN_TIMES.getOrDefault(stack.getItem(), 0);
    }
}
