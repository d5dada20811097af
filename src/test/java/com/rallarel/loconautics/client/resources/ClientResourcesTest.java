/*
 * The tests share the lines that Check prints from its own JVM, and each test filters them by a
 * leading prefix. Check walks every block and item in the mod's namespace and follows their
 * blockstate and model files recursively. As it goes, it records which geometry loaders the models
 * name. It then runs the shipped palette-swap atlas source and two hand-built ones, printing every
 * sprite they make. A problem shows up as a "missing" line, so a clean run prints only the counts,
 * the loaders and the sprites.
 */
package com.rallarel.loconautics.client.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.ClientJvm;
import com.rallarel.loconautics.client.paletteswap.PaletteSwapSource;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.ModLoader;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client resources, read through the loader's client packs (the mod's own files with the
 * generated colour-variant pack on top), as the client start sees them. The loader loads once per
 * JVM and the other tests load it as a server, so the checks run in a JVM of their own
 * ({@link Check}), which prints one line per finding.
 */
class ClientResourcesTest {
    /**
     * Filled once before all tests and only read after that.
     */
    private static List<String> report;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        report = ClientJvm.findings(dir, Check.class);
    }

    /**
     * The prefix "missing" matches all four kinds of problem line: blockstate, variant, model and
     * loader.
     */
    private static List<String> lines(String prefix) {
        return report.stream().filter(line -> line.startsWith(prefix)).toList();
    }

    @Test
    void everyBlockStateModelAndItemModelResolves() {
        assertEquals(List.of(), lines("missing"));
        // These counts are fixed, so adding or removing a mod block or item means updating this
        // string.
        assertTrue(report.contains("checked 302 blocks, 344 items"), String.join("\n", report));
    }

    @Test
    void theBuiltModelsNameTheModsGeometryLoadersAndTheyReadThem() {
        for (String loader : List.of("connected", "connected_variant", "copycat_bed", "copycat_boxes")) {
            // Check prints each loader id only once, the first time a model names it.
            assertTrue(report.contains("loader " + LoconauticsConstants.id(loader)), loader + " in\n" + String.join("\n", report));
        }
    }

    @Test
    void thePaletteSwapSourceMakesOneSpritePerOtherDye() {
        List<String> sprites = lines("paint ");
        // There are 15 sprites: the 16 dye colours minus red, the colour of the source texture.
        assertEquals(15, sprites.size(), String.join("\n", report));
        assertTrue(sprites.contains("paint loconautics:block/light_blue_paint 1x1"), sprites.toString());
        assertTrue(sprites.stream().noneMatch(line -> line.contains("red_paint")), "no copy of the colour it is painted in");
    }

    @Test
    void aSwapFromAnUnknownColourOrIntoItsOwnMakesNothing() {
        // A swap from red limited to red and blue makes only blue, because red would be a copy of
        // the source. A swap from an unknown colour makes nothing at all.
        assertEquals(List.of("only loconautics:block/blue_paint 1x1"), lines("only "));
        assertEquals(List.of(), lines("unknown "));
    }

    /** Loads the mods as a client and checks the client packs, one line per finding. */
    static final class Check {
        /**
         * The first %s is the "from" colour. The second %s is appended inside the object, such as
         * an extra colors list, or empty.
         */
        private static final String SWAP = "{\"source\":\"loconautics:block/red_paint\",\"from\":\"%s\","
                + "\"target\":\"loconautics:block/{color}_paint\"%s}";

        public static void main(String[] args) {
            ClientJvm.runAndExit(() -> {
                ModLoader loader = ModLoader.load(Dist.CLIENT);
                // LOADERS must be filled before check runs, because model() looks up every
                // "loader" id in it.
                LOADERS.putAll(loader.postModBus(new ModelEvent.RegisterGeometryLoaders()).getLoaders());
                // The manager is closed right after check, so sprites and models are read only
                // inside this block.
                try (MultiPackResourceManager assets = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                        loader.packs(PackType.CLIENT_RESOURCES))) {
                    check(assets);
                }
            });
        }

        private static void check(ResourceManager assets) {
            int blocks = 0;
            int items = 0;
            for (Block block : BuiltInRegistries.BLOCK) {
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
                // Only the mod's own blocks are checked, and only they are counted in the printed
                // total.
                if (id.getNamespace().equals(LoconauticsConstants.MOD_ID)) {
                    blocks++;
                    blockState(assets, id, block);
                }
            }
            for (var item : BuiltInRegistries.ITEM) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                if (id.getNamespace().equals(LoconauticsConstants.MOD_ID)) {
                    items++;
                    // An item's model is expected at item/<path> in the mod's namespace, such as
                    // loconautics:item/x.
                    model(assets, id.withPath("item/" + id.getPath()).toString());
                }
            }
            System.out.println("checked " + blocks + " blocks, " + items + " items");

            // The source the block atlas names, as shipped.
            JsonObject atlas = read(assets.getResource(ResourceLocation.withDefaultNamespace("atlases/blocks.json")).orElseThrow());
            for (var source : atlas.getAsJsonArray("sources")) {
                if (source.getAsJsonObject().get("type").getAsString().equals("loconautics:palette_swap")) {
                    run(assets, source, "paint ");
                }
            }
            // The expected result is a single sprite for blue.
            swap(assets, "red", ",\"colors\":[\"red\",\"blue\"]", "only ");
            // With no colors list and an unknown "from" colour, the expected result is no sprites
            // at all.
            swap(assets, "nowhere", "", "unknown ");
        }

        /** The blockstate file exists, every state matches a variant, and every model it names resolves. */
        private static void blockState(ResourceManager assets, ResourceLocation id, Block block) {
            Optional<Resource> file = assets.getResource(id.withPath("blockstates/" + id.getPath() + ".json"));
            if (file.isEmpty()) {
                System.out.println("missing blockstate " + id);
                return;
            }
            JsonObject json = read(file.get());
            // Each multipart part is read as one apply object with a model. Multipart files skip
            // the per-state check below.
            if (json.has("multipart")) {
                json.getAsJsonArray("multipart").forEach(part ->
                        model(assets, part.getAsJsonObject().getAsJsonObject("apply").get("model").getAsString()));
                return;
            }
            Map<String, JsonElement> variants = json.getAsJsonObject("variants").asMap();
            variants.values().forEach(variant -> model(assets, variant.getAsJsonObject().get("model").getAsString()));
            // Every possible state of the block must match some variant key. Otherwise a "missing
            // variant" line lists the state's values.
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                Map<String, String> values = new HashMap<>();
                state.getValues().forEach((property, value) -> values.put(property.getName(), name(property, value)));
                // A key matches when it is empty or when each "name=value" condition equals the
                // state's own value. For example, "facing=north,lit=true" matches a state whose
                // facing is north and whose lit is true. A property the state lacks gives
                // "name=null" and never matches.
                if (variants.keySet().stream().noneMatch(key -> key.isEmpty() || List.of(key.split(",")).stream()
                        .allMatch(condition -> condition.equals(condition.split("=")[0] + "=" + values.get(condition.split("=")[0]))))) {
                    System.out.println("missing variant " + id + " " + values);
                }
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static String name(Property property, Comparable value) {
            return property.getName(value);
        }

        /**
         * model() adds each model name here on its first visit. Parents shared by many models are
         * then checked once, and models that refer back to each other still end.
         */
        private static final Set<String> RESOLVED = new HashSet<>();
        private static final Map<ResourceLocation, IGeometryLoader<?>> LOADERS = new HashMap<>();
        /**
         * This set holds the loader ids already printed.
         */
        private static final Set<String> USED = new HashSet<>();

        /** The model file exists, with the models it builds on: its parent, a copycat base and connected parts. */
        private static void model(ResourceManager assets, String model) {
            ResourceLocation id = ResourceLocation.parse(model);
            // The game's own parents come with the game.
            if (!id.getNamespace().equals(LoconauticsConstants.MOD_ID) || !RESOLVED.add(model)) {
                return;
            }
            Optional<Resource> file = assets.getResource(id.withPath("models/" + id.getPath() + ".json"));
            if (file.isEmpty()) {
                System.out.println("missing model " + model);
                return;
            }
            JsonObject json = read(file.get());
            if (json.has("loader")) {
                // The registered loader reads the model as the model bakery would hand it over.
                String loader = json.get("loader").getAsString();
                if (!LOADERS.containsKey(ResourceLocation.parse(loader))) {
                    System.out.println("missing loader " + loader + " of " + model);
                } else {
                    // read gets the model JSON and a null context. Its result is thrown away.
                    LOADERS.get(ResourceLocation.parse(loader)).read(json, null);
                    if (USED.add(loader)) {
                        System.out.println("loader " + loader);
                    }
                }
            }
            // These keys hold the names of other models: the parent, a copycat base, and the
            // connected parts. Each one is followed recursively.
            for (String key : List.of("parent", "base", "single", "start", "middle", "end", "end_long", "single_open",
                    "end_open", "end_long_open")) {
                if (json.has(key)) {
                    model(assets, json.get(key).getAsString());
                }
            }
        }

        /** Runs a palette-swap atlas source over the client packs and prints each sprite it makes. */
        private static void swap(ResourceManager assets, String from, String more, String prefix) {
            run(assets, JsonParser.parseString(SWAP.formatted(from, more)), prefix);
        }

        private static void run(ResourceManager assets, JsonElement json, String prefix) {
            // codec() turns the MapCodec into a Codec, and getOrThrow stops the run if the JSON
            // does not parse as a source.
            PaletteSwapSource source = PaletteSwapSource.CODEC.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
            source.run(assets, (id, sprite) -> {
                // Each sprite is built with apply(null) just to read its size, and
                // try-with-resources closes the contents again.
                try (SpriteContents contents = sprite.apply(null)) {
                    System.out.println(prefix + id + " " + contents.width() + "x" + contents.height());
                }
            });
        }

        /**
         * The IOException is wrapped because read is reached from inside forEach lambdas, which
         * cannot throw checked exceptions.
         */
        private static JsonObject read(Resource resource) {
            try (Reader reader = resource.openAsReader()) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
