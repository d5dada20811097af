// Stand-in for Minecraft: net.minecraft.advancements.AdvancementHolder, an advancement's id with the names of its criteria.
package net.minecraft.advancements;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps only the criterion names, where the game's holder pairs the id with the full Advancement.
 */
public record AdvancementHolder(ResourceLocation id, Set<String> criteria) {
}
