// Stand-in for Minecraft: net.minecraft.world.level.biome.Biome.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A biome: its climate. Biomes are known by id. */
public record Biome(float temperature, float downfall) {
    private static final ResourceKey<Registry<Biome>> KEY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome"));
    private static final Registry<Biome> BIOMES = new Registry<>(KEY);
    /**
     * Plains is the only biome registered, so the codec below rejects every other id, unlike
     * Minecraft, whose codec also resolves other registered biomes and reads a biome written out
     * in full.
     */
    private static final Holder<Biome> PLAINS = BIOMES.add(ResourceLocation.withDefaultNamespace("plains"), new Biome(0.8F, 0.4F));
    /** A biome by its id. */
    public static final Codec<Holder<Biome>> CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> BIOMES.getHolder(ResourceKey.create(KEY, id))
                    .<DataResult<Holder<Biome>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown biome " + id)),
            holder -> BIOMES.getKey(holder.value()));
}
