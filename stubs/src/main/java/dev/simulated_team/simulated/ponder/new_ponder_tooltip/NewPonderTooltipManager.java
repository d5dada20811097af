// Stand-in for Simulated: dev.simulated_team.simulated.ponder.new_ponder_tooltip.NewPonderTooltipManager, marks items whose ponder has new scenes.
package dev.simulated_team.simulated.ponder.new_ponder_tooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class NewPonderTooltipManager {
    /** Adds scenes to the items it was made for. */
    public static final class Builder {
        private final List<Item> items;

        private Builder(List<Item> items) {
            this.items = items;
        }

        public Builder addScenes(ResourceLocation... scenes) {
            for (Item item : this.items) {
                List<ResourceLocation> list = NEW_SCENES.computeIfAbsent(item, i -> new ArrayList<>());
                for (ResourceLocation scene : scenes) list.add(scene);
            }
            return this;
        }
    }

    private static final Map<Item, List<ResourceLocation>> NEW_SCENES = new HashMap<>();

    private NewPonderTooltipManager() {
    }

    public static Builder forItems(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike item : items) list.add(item.asItem());
        return new Builder(list);
    }
}
