// Stand-in for NeoForge: the loader's data reload: reload listeners, tags and data maps read from the packs.
package net.neoforged.fml.startup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.damagesource.DamageType;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public final class DataReload {
    private DataReload() {
    }

    /** Runs each listener over the manager, one after the other, preparing and applying on this thread. */
    public static void run(ResourceManager manager, List<PreparableReloadListener> listeners) {
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        ProfilerFiller profiler = new ProfilerFiller() {
        };
        Executor direct = Runnable::run;
        for (PreparableReloadListener listener : listeners) {
            listener.reload(barrier, manager, profiler, profiler, direct, direct).join();
        }
    }

    /**
     * Reads data/<ns>/damage_type/*.json into the damage type registry (a data pack registry in the
     * game), which it adds to the registries the server's RegistryAccess reads; returns how many.
     */
    @SuppressWarnings("unchecked")
    public static int loadDamageTypes(ResourceManager manager) {
        Registry<DamageType> types = (Registry<DamageType>) BuiltInRegistries.REGISTRY.get(Registries.DAMAGE_TYPE.location());
        if (types == null) {
            types = new Registry<>(Registries.DAMAGE_TYPE);
            BuiltInRegistries.REGISTRY.add(Registries.DAMAGE_TYPE.location(), types);
        }
        Registry<DamageType> target = types;
        int[] count = {0};
        manager.listResources("damage_type", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = file.withPath(path.substring("damage_type/".length(), path.length() - ".json".length()));
            JsonObject json = readJson(resource);
            if (!target.containsKey(id)) {
                target.add(id, new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
                count[0]++;
            }
        });
        return count[0];
    }

    /** The folder of a registry's files: its path for Minecraft's registries, else namespace/path. */
    private static String directory(ResourceLocation registry) {
        return registry.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) ? registry.getPath()
                : registry.getNamespace() + "/" + registry.getPath();
    }

    private static JsonObject readJson(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads tags/<registry>/ of every registry that has tag files and binds them; returns the tag
     * count. A missing entry or tag of a loaded mod's namespace stops its tag from loading, as in the
     * game; Minecraft's and other mods' content is registered here only as far as the stand-ins need
     * it, so a reference into another namespace that is not registered is left out (and counted).
     */
    public static int loadTags(ResourceManager manager, Collection<String> modIds) {
        int count = 0;
        Set<String> leftOut = new TreeSet<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) {
            count += loadTags(manager, registry, modIds, leftOut);
        }
        if (!leftOut.isEmpty()) {
            ModLoader.log("tags: " + leftOut.size() + " references to content not registered here left out: " + leftOut);
        }
        return count;
    }

    private static <T> int loadTags(ResourceManager manager, Registry<T> registry, Collection<String> modIds, Set<String> leftOut) {
        String folder = "tags/" + directory(registry.key().location());
        Map<ResourceLocation, JsonObject> files = new HashMap<>();
        manager.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            files.put(file.withPath(path.substring(folder.length() + 1, path.length() - ".json".length())), readJson(resource));
        });
        if (files.isEmpty()) {
            return 0;
        }
        Map<ResourceLocation, Optional<Set<Holder<T>>>> resolved = new HashMap<>();
        Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
        for (ResourceLocation id : files.keySet()) {
            resolveTag(id, files, registry, resolved, new HashSet<>(), modIds, leftOut)
                    .ifPresent(entries -> tags.put(TagKey.create(registry.key(), id), List.copyOf(entries)));
        }
        registry.bindTags(tags);
        return tags.size();
    }

    /**
     * The entries of one tag, following "#tag" references; empty (with a message) when a required
     * entry or tag is missing or the tag refers to itself, as such a tag does not load.
     */
    private static <T> Optional<Set<Holder<T>>> resolveTag(ResourceLocation id, Map<ResourceLocation, JsonObject> files,
            Registry<T> registry, Map<ResourceLocation, Optional<Set<Holder<T>>>> resolved, Set<ResourceLocation> visiting,
            Collection<String> modIds, Set<String> leftOut) {
        if (resolved.containsKey(id)) {
            return resolved.get(id);
        }
        if (!visiting.add(id) || !files.containsKey(id)) {
            return Optional.empty();
        }
        Set<Holder<T>> entries = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (JsonElement value : files.get(id).getAsJsonArray("values")) {
            String name = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                    || value.getAsJsonObject().get("required").getAsBoolean();
            Optional<? extends Set<Holder<T>>> found = name.startsWith("#")
                    ? resolveTag(ResourceLocation.parse(name.substring(1)), files, registry, resolved, visiting, modIds, leftOut)
                    : registry.getHolder(ResourceKey.create(registry.key(), ResourceLocation.parse(name))).map(Set::<Holder<T>>of);
            if (found.isPresent()) {
                entries.addAll(found.get());
            } else if (!modIds.contains(ResourceLocation.parse(name.replace("#", "")).getNamespace())) {
                leftOut.add(name);
            } else if (required) {
                missing.add(name);
            }
        }
        Optional<Set<Holder<T>>> result = missing.isEmpty() ? Optional.of(entries) : Optional.empty();
        if (!missing.isEmpty()) {
            System.err.println("[loader] tag " + id + " of " + registry.key().location() + " does not load: missing " + missing);
        }
        resolved.put(id, result);
        return result;
    }

    /** Reads data_maps/<registry>/<map>.json in the map's namespace for each type, replacing its values. */
    public static int readDataMaps(ResourceManager manager, List<DataMapType<?, ?>> types) {
        int files = 0;
        for (DataMapType<?, ?> type : types) {
            type.clear();
            ResourceLocation file = type.id().withPath("data_maps/" + directory(type.registryKey().location()) + "/"
                    + type.id().getPath() + ".json");
            Optional<Resource> resource = manager.getResource(file);
            if (resource.isPresent()) {
                type.readJson(readJson(resource.get()));
                files++;
            }
        }
        return files;
    }
}
