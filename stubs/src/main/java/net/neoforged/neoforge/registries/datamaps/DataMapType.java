// Stand-in for NeoForge: net.neoforged.neoforge.registries.datamaps.DataMapType.
package net.neoforged.neoforge.registries.datamaps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Data attached to entries of one registry, read from data/<ns>/data_maps/<registry>/<id>.json
 * files of the form {"replace": bool, "values": {"<entry id>": value or {"value": value}}}.
 */
public final class DataMapType<R, T> {
    private final ResourceLocation id;
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final Codec<T> codec;
    private final Map<ResourceKey<R>, T> values = new HashMap<>();

    private DataMapType(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
        this.id = id;
        this.registryKey = registryKey;
        this.codec = codec;
    }

    public static <T, R> Builder<T, R> builder(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
        return new Builder<>(id, registryKey, codec);
    }

    public ResourceLocation id() {
        return id;
    }

    public ResourceKey<? extends Registry<R>> registryKey() {
        return registryKey;
    }

    /** The value given to the entry by the loaded files, or null. */
    public T getValue(ResourceKey<R> key) {
        return values.get(key);
    }

    /** Forgets all values, before the data files are read again. */
    public void clear() {
        values.clear();
    }

    /** Reads one data map file; a file with "replace": true drops the values read before it. */
    public void readJson(JsonObject file) {
        // Here replace drops every value read so far, from any file; in NeoForge it drops only
        // what lower-priority packs gave for the same file.
        if (file.has("replace") && file.get("replace").getAsBoolean()) {
            values.clear();
        }
        JsonObject entries = file.getAsJsonObject("values");
        if (entries == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            JsonElement raw = entry.getValue();
            if (raw.isJsonObject() && raw.getAsJsonObject().has("value")) {
                raw = raw.getAsJsonObject().get("value");
            }
            T value = codec.parse(JsonOps.INSTANCE, raw).getOrThrow();
            // A key starting with # fails to parse here, so tag entries that NeoForge accepts are
            // not supported, and a "remove" list or per-entry "replace" is ignored.
            values.put(ResourceKey.create(registryKey, ResourceLocation.parse(entry.getKey())), value);
        }
    }

    public static final class Builder<T, R> {
        private final ResourceLocation id;
        private final ResourceKey<? extends Registry<R>> registryKey;
        private final Codec<T> codec;

        private Builder(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
            this.id = id;
            this.registryKey = registryKey;
            this.codec = codec;
        }

        /** Marks the map as sent to clients; there is no separate client here, so nothing changes. */
        public Builder<T, R> synced(Codec<T> networkCodec, boolean mandatory) {
            return this;
        }

        public DataMapType<R, T> build() {
            return new DataMapType<>(id, registryKey, codec);
        }
    }
}
