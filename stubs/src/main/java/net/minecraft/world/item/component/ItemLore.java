// Stand-in for Minecraft: net.minecraft.world.item.component.ItemLore.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's ItemLore, this record keeps only the raw lines, with no styled copy of them
 * for display.
 */
public record ItemLore(List<Component> lines) {
}
