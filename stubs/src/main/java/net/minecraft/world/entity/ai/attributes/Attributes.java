// Stand-in for Minecraft: net.minecraft.world.entity.ai.attributes.Attributes.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla attributes the mod names, registered under the minecraft namespace. */
public class Attributes {
    /** Attributes by id (the built-in registries do not list them). */
    private static final Registry<Attribute> ATTRIBUTES = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("attribute")));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("player.block_interaction_range",
            new Attribute("attribute.name.player.block_interaction_range", 4.5));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("player.entity_interaction_range",
            new Attribute("attribute.name.player.entity_interaction_range", 3.0));

    private static Holder<Attribute> register(String id, Attribute attribute) {
        return ATTRIBUTES.add(ResourceLocation.withDefaultNamespace(id), attribute);
    }
}
