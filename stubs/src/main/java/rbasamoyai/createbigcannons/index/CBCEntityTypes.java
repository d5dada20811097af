// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.index.CBCEntityTypes, its entity types, each made and registered on first use.
package rbasamoyai.createbigcannons.index;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot.SolidShotProjectile;

public final class CBCEntityTypes {
    public static final Supplier<EntityType<SolidShotProjectile>> SHOT = new Supplier<>() {
        private EntityType<SolidShotProjectile> type;

        @Override
        public synchronized EntityType<SolidShotProjectile> get() {
            // Registers on first get(), unlike Create Big Cannons, which registers during mod
            // loading before registries freeze.
            if (this.type == null) {
                this.type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("createbigcannons", "shot"),
                        EntityType.Builder.<SolidShotProjectile>of(SolidShotProjectile::new, MobCategory.MISC).sized(0.8F, 0.8F).build("shot"));
            }
            return this.type;
        }
    };

    private CBCEntityTypes() {
    }
}
