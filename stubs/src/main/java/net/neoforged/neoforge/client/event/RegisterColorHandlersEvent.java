// Stand-in for NeoForge: net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the tint handlers of blocks and items. */
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new LinkedHashMap<>();

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) {
                // Handlers are kept in this map only; NeoForge passes each one to the game's
                // BlockColors and ItemColors.
                colors.put(block, color);
            }
        }

        public Map<net.minecraft.world.level.block.Block, BlockColor> getColors() {
            return colors;
        }
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors = new LinkedHashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike item : items) {
                colors.put(item.asItem(), color);
            }
        }

        public Map<net.minecraft.world.item.Item, ItemColor> getColors() {
            return colors;
        }
    }
}
