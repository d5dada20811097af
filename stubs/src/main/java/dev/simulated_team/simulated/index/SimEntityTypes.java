// Stand-in for Simulated: dev.simulated_team.simulated.index.SimEntityTypes, its entity types, each made and registered on first use.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.entities.launched_plunger.LaunchedPlungerEntity;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class SimEntityTypes {
    public static final Supplier<EntityType<LaunchedPlungerEntity>> LAUNCHED_PLUNGER = new Supplier<>() {
        private EntityType<LaunchedPlungerEntity> type;

        @Override
        public synchronized EntityType<LaunchedPlungerEntity> get() {
            if (this.type == null) {
                this.type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("simulated", "launched_plunger"),
                        EntityType.Builder.<LaunchedPlungerEntity>of(LaunchedPlungerEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build("launched_plunger"));
            }
            return this.type;
        }
    };

    private SimEntityTypes() {
    }
}
