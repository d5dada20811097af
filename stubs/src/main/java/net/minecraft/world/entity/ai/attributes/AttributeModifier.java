// Stand-in for Minecraft: net.minecraft.world.entity.ai.attributes.AttributeModifier.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

/** An amount added to an attribute's value, known by its id. */
public record AttributeModifier(ResourceLocation id, double amount) {
}
