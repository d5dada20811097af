// Stand-in for Create: com.simibubi.create.AllEntityTypes.
package com.simibubi.create;

import java.util.function.Supplier;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** The Create entity types the mod reads, each made and registered on first use. */
public class AllEntityTypes {
    public static final Supplier<EntityType<SeatEntity>> SEAT = new Supplier<>() {
        private EntityType<SeatEntity> type;

        @Override
        public EntityType<SeatEntity> get() {
            // Each entity type is built with the builder's defaults and registered on first call,
            // where Create registers its entity types during mod registration.
            if (type == null)
                type = register("seat", EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC).build("seat"));
            return type;
        }
    };

    public static final Supplier<EntityType<SuperGlueEntity>> SUPER_GLUE = new Supplier<>() {
        private EntityType<SuperGlueEntity> type;

        @Override
        public EntityType<SuperGlueEntity> get() {
            if (type == null)
                type = register("super_glue",
                    EntityType.Builder.<SuperGlueEntity>of(SuperGlueEntity::new, MobCategory.MISC).build("super_glue"));
            return type;
        }
    };

    public static final Supplier<EntityType<CarriageContraptionEntity>> CARRIAGE_CONTRAPTION = new Supplier<>() {
        private EntityType<CarriageContraptionEntity> type;

        @Override
        public EntityType<CarriageContraptionEntity> get() {
            if (type == null)
                type = register("carriage_contraption", EntityType.Builder
                    .<CarriageContraptionEntity>of(CarriageContraptionEntity::new, MobCategory.MISC).build("carriage_contraption"));
            return type;
        }
    };

    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> register(String path, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Create.asResource(path), type);
    }
}
