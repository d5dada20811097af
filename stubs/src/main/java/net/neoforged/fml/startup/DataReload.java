// Stand-in for NeoForge: the loader's data reload: reload listeners, tags and data maps read from the packs.
package net.neoforged.fml.startup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.damagesource.DamageType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public final class DataReload {
    private DataReload() {
    }

    /**
     * The server's data packs: Minecraft's built-in data (the data/ folder beside the stand-in
     * Minecraft classes, as the game reads it from its own jar) at the bottom, then the given packs.
     * A class folder that is also a mod file (stand-ins and mod compiled into one folder) holds no
     * built-in data of its own, so it adds nothing.
     */
    public static List<PackResources> withVanillaPack(List<PackResources> packs) {
        List<PackResources> all = new ArrayList<>();
        try {
            Path location = Path.of(MinecraftServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path root = Files.isRegularFile(location) ? FileSystems.newFileSystem(location).getPath("/") : location;
            if (Files.isDirectory(root.resolve("data")) && !Files.exists(root.resolve("META-INF/neoforge.mods.toml"))) {
                all.add(new PathPackResources(new PackLocationInfo("vanilla", Component.literal("Minecraft"), PackSource.BUILT_IN,
                        Optional.empty()), root));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        all.addAll(packs);
        return all;
    }

    /**
     * The server's data read, at the start and again on /reload: tags, the reload listeners (the server's
     * advancements and those the mods add when AddReloadListenerEvent is posted again, as it is on
     * every reload) and the data maps.
     */
    public static void reload(MinecraftServer server) {
        ModLoader loader = ModLoader.get();
        List<PreparableReloadListener> listeners = new ArrayList<>();
        // Of the server's own listeners only the advancements are reloaded; the game's server
        // resources also reload recipes and functions.
        listeners.add(server.getAdvancements());
        listeners.addAll(NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners());
        int tags = loadTags(withVanillaPack(loader.packs(PackType.SERVER_DATA)),
                loader.files().stream().flatMap(file -> file.modIds().stream()).toList());
        run(server.getResourceManager(), listeners);
        int dataMaps = readDataMaps(server.getResourceManager(), loader.dataMapTypes());
        ModLoader.log("data: " + server.getResourceManager().getNamespaces() + ", " + tags + " tags, " + listeners.size() + " reload listeners, " + dataMaps + " data map files");
    }

    /** Runs each listener over the manager, one after the other, preparing and applying on this thread. */
    public static void run(ResourceManager manager, List<PreparableReloadListener> listeners) {
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                // The barrier completes at once, so each listener applies before the next one
                // prepares; the game's barrier holds every apply until all listeners have
                // prepared.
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
                // Only message_id and exhaustion are read; the game's damage type codec also reads
                // scaling, effects and death_message_type.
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
        return readJson(resource::open);
    }

    private static JsonObject readJson(IoSupplier<InputStream> stream) {
        try (Reader reader = new InputStreamReader(stream.get(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads tags/<registry>/ of every registry that has tag files and binds them; returns the tag
     * count. As in the game, the files of one tag id in all packs add up, bottom pack first, and a
     * file with "replace": true drops what the packs below it gave. A missing entry or tag of a
     * loaded mod's namespace stops its tag from loading; Minecraft's and other mods' content is
     * registered here only as far as the stand-ins need it, so a reference into another namespace
     * that is not registered is left out (and counted).
     */
    public static int loadTags(List<PackResources> packs, Collection<String> modIds) {
        int count = 0;
        Set<String> leftOut = new TreeSet<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) {
            count += loadTags(packs, registry, modIds, leftOut);
        }
        if (!leftOut.isEmpty()) {
            ModLoader.log("tags: " + leftOut.size() + " references to content not registered here left out: " + leftOut);
        }
        return count;
    }

    private static <T> int loadTags(List<PackResources> packs, Registry<T> registry, Collection<String> modIds, Set<String> leftOut) {
        String folder = "tags/" + directory(registry.key().location());
        Map<ResourceLocation, List<JsonElement>> files = new HashMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(PackType.SERVER_DATA)) {
                pack.listResources(PackType.SERVER_DATA, namespace, folder, (file, stream) -> {
                    String path = file.getPath();
                    if (!path.endsWith(".json")) {
                        return;
                    }
                    JsonObject json = readJson(stream);
                    List<JsonElement> values = files.computeIfAbsent(
                            file.withPath(path.substring(folder.length() + 1, path.length() - ".json".length())), id -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        values.clear();
                    }
                    json.getAsJsonArray("values").forEach(values::add);
                });
            }
        }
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
    private static <T> Optional<Set<Holder<T>>> resolveTag(ResourceLocation id, Map<ResourceLocation, List<JsonElement>> files,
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
        for (JsonElement value : files.get(id)) {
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
            // Only the topmost pack's file is read; NeoForge merges the file from every pack,
            // honouring replace and remove.
            Optional<Resource> resource = manager.getResource(file);
            if (resource.isPresent()) {
                type.readJson(readJson(resource.get()));
                files++;
            }
        }
        return files;
    }
}
