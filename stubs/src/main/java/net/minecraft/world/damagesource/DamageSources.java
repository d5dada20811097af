// Stand-in for Minecraft: net.minecraft.world.damagesource.DamageSources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/** Makes damage sources from the damage types of a level's registries. */
public class DamageSources {
    private final RegistryAccess registryAccess;

    public DamageSources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        Registry<DamageType> types = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
        return new DamageSource(types.getHolder(key).orElseThrow(() -> new IllegalStateException("Missing damage type " + key)));
    }
}
