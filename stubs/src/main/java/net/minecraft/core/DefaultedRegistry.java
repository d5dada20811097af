// Stand-in for Minecraft: net.minecraft.core.DefaultedRegistry, a registry whose get of an unknown id returns its default entry.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> extends Registry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        super(key);
        this.defaultKey = defaultKey;
    }

    /** The entry of id, or the default entry (air for blocks) when id is not registered. */
    @Override
    public T get(ResourceLocation id) {
        T value = super.get(id);
        return value != null ? value : super.get(defaultKey);
    }

    /** Empty when id is not registered: the default does not stand in here. */
    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        return containsKey(id) ? Optional.of(super.get(id)) : Optional.empty();
    }
}
