// Stand-in for Simulated: dev.simulated_team.simulated.index.SimEntityTypes, its entity types, each made and registered on first use.
package dev.simulated_team.simulated.index;

import com.google.common.base.Suppliers;
import dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity;
import dev.simulated_team.simulated.content.entities.launched_plunger.LaunchedPlungerEntity;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class SimEntityTypes {
    public static final Supplier<EntityType<LaunchedPlungerEntity>> LAUNCHED_PLUNGER = onFirstUse("launched_plunger", LaunchedPlungerEntity::new, 0.5F);
    public static final Supplier<EntityType<HoneyGlueEntity>> HONEY_GLUE = onFirstUse("honey_glue", HoneyGlueEntity::new, 1F);

    private SimEntityTypes() {
    }

    private static <T extends Entity> Supplier<EntityType<T>> onFirstUse(String name, EntityType.EntityFactory<T> factory, float size) {
        return Suppliers.memoize(() -> Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("simulated", name),
                EntityType.Builder.of(factory, MobCategory.MISC).sized(size, size).build(name)));
    }
}
