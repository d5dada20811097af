// Stand-in for Minecraft: net.minecraft.core.Holder, a reference to a registry entry.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public interface Holder<T> {
    T value();

    /** Whether the entry is in the tag; only registered entries can be. */
    default boolean is(TagKey<T> tag) {
        return false;
    }

    default boolean is(ResourceKey<T> key) {
        return false;
    }

    /** The value a data map gives this entry, or null (only registered entries have any). */
    default <A> A getData(DataMapType<T, A> type) {
        return null;
    }

    /** An entry bound to its key in a registry, with the tags the registry gave it. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private Set<TagKey<T>> tags = Set.of();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        void bindTags(Set<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }
        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public boolean is(ResourceKey<T> other) { return key == other; }
        @Override public <A> A getData(DataMapType<T, A> type) { return type.getValue(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
