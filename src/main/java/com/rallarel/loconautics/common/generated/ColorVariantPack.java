/*
 * Builds an in-memory pack of recoloured resources for one side, client assets or server data, and
 * serves it through the pack lookup methods. The rules are read once into static lists shared by
 * every instance, and each constructor must load them before building. Each file rule reads one
 * template and writes a copy per target colour. Tag rules produce JSON tag files, on the data side
 * only. The generated bytes live in a per-instance map keyed by resource location, and a namespace
 * set is filled alongside it.
 */
package com.rallarel.loconautics.common.generated;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.foundation.ColorOrder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.item.DyeColor;

/**
 * Synthesizes per-dye-color content by recolouring template resources.
 *
 * <p>File rules copy a template written in its parent colour into every other
 * colour; tag rules generate tag files whose values are expanded for each
 * colour. The rules are read from a bundled JSON file.
 */
public final class ColorVariantPack implements PackResources {
    /**
     * Absolute classpath path, resolved against the root of the jar that holds this class.
     */
    private static final String RULES_FILE = "/data/loconautics/color_variants.json";
    /**
     * Used both as the fallback parent of file rules and as the one colour left out of every tag
     * expansion.
     */
    private static final String DEFAULT_PARENT = DyeColor.RED.getSerializedName();

    /**
     * The path holds a {color} placeholder: the parent fills it to find the template, and each
     * entry of colors fills it for an output.
     */
    private record FileRule(String path, String parent, List<String> colors) {
    }

    /**
     * The path is written as given, while each value's {color} is expanded per colour.
     */
    private record TagRule(String path, List<String> values) {
    }

    /**
     * Null until the first loadRules call, and non-null lists from then on, even when reading
     * failed.
     */
    private static List<FileRule> fileRules;
    private static List<TagRule> tagRules;

    private final PackLocationInfo location;
    private final PackType type;
    private final Map<ResourceLocation, byte[]> files = new HashMap<>();
    private final Set<String> namespaces = new HashSet<>();

    /**
     * Rules must be loaded before build runs, because build iterates the static lists.
     */
    private ColorVariantPack(PackLocationInfo location, PackType type) {
        this.location = location;
        this.type = type;
        loadRules();
        build();
    }

    /** Creates the generated pack for one side; its contents are built when the pack is opened. */
    public static Pack create(PackType type) {
        // Each side gets its own pack id.
        String id = "loconautics_color_variants_" + (type == PackType.CLIENT_RESOURCES ? "assets" : "data");
        // Both supplier methods reuse this info and ignore the location they are passed.
        PackLocationInfo info = new PackLocationInfo(
                id,
                Component.literal("Loconautics color variants"),
                PackSource.BUILT_IN,
                Optional.empty());
        Pack.ResourcesSupplier supplier = new Pack.ResourcesSupplier() {
            @Override
            public PackResources openPrimary(PackLocationInfo ignored) {
                // Each open builds a fresh instance that re-reads every template; only the rules
                // stay cached.
                return new ColorVariantPack(info, type);
            }

            @Override
            public PackResources openFull(PackLocationInfo ignored, Pack.Metadata metadata) {
                return new ColorVariantPack(info, type);
            }
        };
        // The selection config keeps the pack required and places it at the top of the stack.
        return Pack.readMetaAndCreate(
                info,
                supplier,
                type,
                new PackSelectionConfig(true, Pack.Position.TOP, false));
    }

    /**
     * Being synchronized with a null check means concurrent first constructions parse the file
     * only once.
     */
    private static synchronized void loadRules() {
        if (fileRules != null) {
            return;
        }
        List<FileRule> loadedFiles = new ArrayList<>();
        List<TagRule> loadedTags = new ArrayList<>();
        try (InputStream in = ColorVariantPack.class.getResourceAsStream(RULES_FILE)) {
            if (in == null) {
                LoconauticsConstants.LOGGER.error("[ColorPack] missing {}", RULES_FILE);
            } else {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    // If the files array is absent, the loop throws, the tags are never read, and
                    // the error is caught below.
                    for (JsonElement element : root.getAsJsonArray("files")) {
                        JsonObject rule = element.getAsJsonObject();
                        // Templates are red unless a rule names another parent colour.
                        String parent = rule.has("parent") ? rule.get("parent").getAsString() : DEFAULT_PARENT;
                        loadedFiles.add(new FileRule(
                                rule.get("path").getAsString(),
                                parent,
                                rule.has("colors") ? strings(rule.getAsJsonArray("colors")) : otherColors(parent)));
                    }
                    for (JsonElement element : root.getAsJsonArray("tags")) {
                        JsonObject rule = element.getAsJsonObject();
                        loadedTags.add(new TagRule(rule.get("path").getAsString(), strings(rule.getAsJsonArray("values"))));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A broken rules file is logged; whatever was read before the error is kept.
            LoconauticsConstants.LOGGER.error("[ColorPack] cannot read {}", RULES_FILE, e);
        }
        // These are assigned even after an error, so a failed read is never retried.
        fileRules = loadedFiles;
        tagRules = loadedTags;
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        array.forEach(element -> out.add(element.getAsString()));
        return out;
    }

    /**
     * Order follows ColorOrder.ORDER, and a parent that matches no dye name excludes nothing.
     */
    private static List<String> otherColors(String parent) {
        List<String> out = new ArrayList<>();
        for (DyeColor dye : ColorOrder.ORDER) {
            if (!dye.getSerializedName().equals(parent)) {
                out.add(dye.getSerializedName());
            }
        }
        return out;
    }

    private void build() {
        String side = type == PackType.CLIENT_RESOURCES ? "assets/" : "data/";
        for (FileRule rule : fileRules) {
            // Each pack only takes rules whose path starts with its own side, for example assets/.
            if (!rule.path().startsWith(side)) {
                continue;
            }
            // The template is read once per rule, not once per colour.
            String template = readTemplate(rule.path().replace("{color}", rule.parent()));
            if (template == null) {
                continue;
            }
            // Replace the parent colour only where it isn't part of a longer lowercase word.
            Pattern parentWord = Pattern.compile("(?<![a-z])" + rule.parent() + "(?![a-z])");
            for (String color : rule.colors()) {
                put(rule.path().replace("{color}", color),
                        parentWord.matcher(template).replaceAll(Matcher.quoteReplacement(color)));
            }
        }
        // Tag files are only produced in the server data pack.
        if (type != PackType.SERVER_DATA) {
            return;
        }
        for (TagRule rule : tagRules) {
            JsonArray values = new JsonArray();
            // Values are expanded for every colour except the default parent.
            for (String color : otherColors(DEFAULT_PARENT)) {
                rule.values().forEach(value -> values.add(value.replace("{color}", color)));
            }
            JsonObject root = new JsonObject();
            root.add("values", values);
            // The tag path must carry the side and namespace prefix, because put splits it.
            put(rule.path(), root.toString());
        }
    }

    private static String readTemplate(String path) {
        try (InputStream in = ColorVariantPack.class.getResourceAsStream("/" + path)) {
            if (in == null) {
                LoconauticsConstants.LOGGER.error("[ColorPack] missing template {}", path);
                // A null return makes build skip the whole rule, writing no colour for it.
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LoconauticsConstants.LOGGER.error("[ColorPack] cannot read template {}", path, e);
            return null;
        }
    }

    private void put(String path, String text) {
        // A limit of 3 splits data/ns/tags/x.json into data, ns and tags/x.json; the side segment
        // is dropped, and the path needs at least two slashes.
        String[] parts = path.split("/", 3);
        namespaces.add(parts[1]);
        // A later rule that maps to the same location overwrites the earlier bytes.
        files.put(ResourceLocation.fromNamespaceAndPath(parts[1], parts[2]), text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        // The pack has no root files such as an icon.
        return null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType requested, ResourceLocation id) {
        // A request for the other side finds nothing, even though the ids may match.
        byte[] bytes = requested == type ? files.get(id) : null;
        // Every open wraps the same array in a new stream, so reads do not share a position.
        return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
    }

    @Override
    public void listResources(PackType requested, String namespace, String prefix, PackResources.ResourceOutput output) {
        if (requested != type) {
            return;
        }
        for (Map.Entry<ResourceLocation, byte[]> file : files.entrySet()) {
            ResourceLocation key = file.getKey();
            // Appending a slash makes prefix tags match tags/x but not tagsx/y.
            if (key.getNamespace().equals(namespace) && key.getPath().startsWith(prefix + "/")) {
                byte[] bytes = file.getValue();
                output.accept(key, () -> new ByteArrayInputStream(bytes));
            }
        }
    }

    @Override
    public Set<String> getNamespaces(PackType requested) {
        // A copy is returned, so callers cannot change the live set.
        return requested == type ? Set.copyOf(namespaces) : Set.of();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) {
        // Only the pack metadata section is answered, and every other section reads as absent.
        if (!serializer.getMetadataSectionName().equals(PackMetadataSection.TYPE.getMetadataSectionName())) {
            return null;
        }
        return (T) new PackMetadataSection(
                Component.literal("Generated color variants"),
                SharedConstants.getCurrentVersion().getPackVersion(type));
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
    }
}
