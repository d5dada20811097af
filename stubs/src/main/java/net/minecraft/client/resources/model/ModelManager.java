// Stand-in for Minecraft client: net.minecraft.client.resources.model.ModelManager.
package net.minecraft.client.resources.model;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.math.Transformation;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

/**
 * Holds the baked models' atlases, one per atlas location, and bakes the models the assets name: a
 * model file whose "loader" names a registered geometry loader is read and baked through it, any
 * other as a plain cube of its texture (the game's own parents, such as block/cube_all, are cubes).
 */
public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final Map<String, BakedModel> baked = new HashMap<>();
    private final Map<ModelResourceLocation, BakedModel> blockModels = new HashMap<>();
    private ResourceManager assets;
    private Map<ResourceLocation, IGeometryLoader<?>> loaders = Map.of();

    public TextureAtlas getAtlas(ResourceLocation location) {
        // Makes an empty atlas for any location not asked for before, where the game's manager
        // returns only the atlases it loaded.
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    /**
     * The client start bakes the model of every block state its blockstate file names; returns the
     * baking result, the live map of the block states' models by block id and state variant.
     */
    public Map<ModelResourceLocation, BakedModel> bakeModels(ResourceManager assets, Map<ResourceLocation, IGeometryLoader<?>> loaders) {
        this.assets = assets;
        this.loaders = loaders;
        baked.clear();
        blockModels.clear();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            JsonObject file = read(id.withPath("blockstates/" + id.getPath() + ".json"));
            if (file != null && file.has("multipart")) {
                for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                    List<BakedModel> parts = new ArrayList<>();
                    for (JsonElement part : file.getAsJsonArray("multipart")) {
                        JsonObject each = part.getAsJsonObject();
                        if (each.has("when") && !when(each.getAsJsonObject("when"), state)) continue;
                        BakedModel bakedPart = bake(each.getAsJsonObject("apply"));
                        if (bakedPart != null) parts.add(bakedPart);
                    }
                    if (!parts.isEmpty()) blockModels.put(location(state), parts.size() == 1 ? parts.getFirst() : new Parts(parts));
                }
            }
            if (file == null || !file.has("variants")) continue;
            Map<String, JsonElement> variants = file.getAsJsonObject("variants").asMap();
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                variants.entrySet().stream().filter(variant -> matches(variant.getKey(), state)).findFirst().ifPresent(variant -> {
                    JsonElement value = variant.getValue();
                    // A weighted list bakes only its first entry, where the game builds a weighted
                    // model that picks one per position.
                    BakedModel bakedModel = bake(value.isJsonArray() ? value.getAsJsonArray().get(0).getAsJsonObject() : value.getAsJsonObject());
                    if (bakedModel != null) blockModels.put(location(state), bakedModel);
                });
            }
        }
        return blockModels;
    }

    /** The block's id with the state's properties as its variant, "name=value" joined by commas. */
    private static ModelResourceLocation location(BlockState state) {
        List<String> values = new ArrayList<>();
        state.getValues().forEach((property, value) -> values.add(property.getName() + "=" + name(property, value)));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), String.join(",", values));
    }

    /** A blockstate's model entry: the model it names, turned by its x and y. */
    private BakedModel bake(JsonObject model) {
        // uvlock is not read here, unlike the game's blockstate entries.
        return bake(ResourceLocation.parse(model.get("model").getAsString()),
                rotation(model.has("x") ? model.get("x").getAsInt() : 0, model.has("y") ? model.get("y").getAsInt() : 0));
    }

    /** A multipart condition: each property has one of the values given (a|b), or any of an OR list holds. */
    private static boolean when(JsonObject condition, BlockState state) {
        // An AND list and values negated with ! are not handled here; the game's multipart
        // conditions take both.
        if (condition.has("OR")) {
            for (JsonElement any : condition.getAsJsonArray("OR")) {
                if (when(any.getAsJsonObject(), state)) return true;
            }
            return false;
        }
        for (Map.Entry<String, JsonElement> entry : condition.entrySet()) {
            if (!matches(entry.getKey() + "=" + entry.getValue().getAsString(), state)) return false;
        }
        return true;
    }

    /** The baked model of a block state; the missing model when its blockstate file names none. */
    public BakedModel getBlockModel(BlockState state) {
        BakedModel model = blockModels.get(location(state));
        return model == null ? getMissingModel() : model;
    }

    /** The model drawn for what the assets have no model of: a cube of the missing texture. */
    public BakedModel getMissingModel() {
        // A new cube on each call, built from the block atlas's missingno sprite; the game keeps
        // one baked missing model.
        return new Cube(getAtlas(InventoryMenu.BLOCK_ATLAS).getSprite(ResourceLocation.withDefaultNamespace("missingno")));
    }

    /** The model of that name, unrotated; the missing model when no model file has that name, null before the models are baked. */
    public BakedModel getModel(ResourceLocation location) {
        if (assets == null) return null;
        BakedModel model = bake(location, rotation(0, 0));
        return model == null ? getMissingModel() : model;
    }

    private static boolean matches(String key, BlockState state) {
        Map<String, String> values = new HashMap<>();
        state.getValues().forEach((property, value) -> values.put(property.getName(), name(property, value)));
        for (String condition : key.isEmpty() ? new String[0] : key.split(",")) {
            String[] pair = condition.split("=");
            if (!List.of(pair[1].split("\\|")).contains(values.get(pair[0]))) return false;
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Comparable value) {
        return property.getName(value);
    }

    /** A blockstate rotation: x degrees about X, then y about Y, both clockwise. */
    private static ModelState rotation(int x, int y) {
        Transformation transformation = new Transformation(new Matrix4f().rotation(
                new Quaternionf().rotateYXZ((float) Math.toRadians(-y), (float) Math.toRadians(-x), 0.0F)));
        return new ModelState() {
            @Override
            public Transformation getRotation() {
                return transformation;
            }
        };
    }

    private BakedModel bake(ResourceLocation location, ModelState state) {
        String key = location + " " + state.getRotation().getMatrix();
        if (baked.containsKey(key)) return baked.get(key);
        // Only the model's own loader key and its parents' textures are read; elements, display
        // and ambientocclusion are not, unlike the game's model loading.
        JsonObject json = read(location.withPath("models/" + location.getPath() + ".json"));
        BakedModel model = null;
        if (json != null) {
            Map<String, String> textures = textures(json);
            TextureAtlas blocks = getAtlas(InventoryMenu.BLOCK_ATLAS);
            if (json.has("loader") && loaders.containsKey(ResourceLocation.parse(json.get("loader").getAsString()))) {
                IGeometryBakingContext context = new IGeometryBakingContext() {
                    @Override
                    public boolean hasMaterial(String name) {
                        return resolve(textures, name) != null;
                    }

                    @Override
                    public Material getMaterial(String name) {
                        String texture = resolve(textures, name);
                        return new Material(InventoryMenu.BLOCK_ATLAS,
                                texture == null ? ResourceLocation.withDefaultNamespace("missingno") : ResourceLocation.parse(texture));
                    }

                    @Override
                    public ItemTransforms getTransforms() {
                        // Always empty transforms; the game's context gives the model's display
                        // section.
                        return new ItemTransforms();
                    }
                };
                ModelBaker baker = new ModelBaker() {
                    @Override
                    public BakedModel bake(ResourceLocation other, ModelState otherState) {
                        return ModelManager.this.bake(other, otherState);
                    }

                    @Override
                    public BakedModel bake(ResourceLocation other, ModelState otherState,
                            java.util.function.Function<Material, TextureAtlasSprite> sprites) {
                        // The sprites function is ignored here; the game's baker bakes with the
                        // one it is given.
                        return ModelManager.this.bake(other, otherState);
                    }
                };
                // Read with a null deserialization context and baked with no overrides, where the
                // game passes Gson's context and the model's overrides.
                model = loaders.get(ResourceLocation.parse(json.get("loader").getAsString())).read(json, null)
                        .bake(context, baker, material -> getAtlas(material.atlasLocation()).getSprite(material.texture()), state,
                                ItemOverrides.EMPTY);
            } else {
                String texture = resolve(textures, textures.containsKey("all") ? "all" : "particle");
                // The rotation is used only in the cache key: a plain cube comes out the same for
                // every x and y, where the game turns the model's faces.
                model = new Cube(blocks.getSprite(texture == null ? ResourceLocation.withDefaultNamespace("missingno") : ResourceLocation.parse(texture)));
            }
        }
        baked.put(key, model);
        return model;
    }

    /** The model's textures with its parents' beneath them. */
    private Map<String, String> textures(JsonObject json) {
        Map<String, String> textures = new HashMap<>();
        if (json.has("parent")) {
            ResourceLocation parent = ResourceLocation.parse(json.get("parent").getAsString());
            JsonObject parentJson = read(parent.withPath("models/" + parent.getPath() + ".json"));
            if (parentJson != null) textures.putAll(textures(parentJson));
        }
        if (json.has("textures")) {
            json.getAsJsonObject("textures").asMap().forEach((name, value) -> textures.put(name, value.getAsString()));
        }
        return textures;
    }

    /** A texture name, following "#other" references; null when it names none. */
    private static String resolve(Map<String, String> textures, String name) {
        String value = textures.get(name.startsWith("#") ? name.substring(1) : name);
        for (int depth = 0; value != null && value.startsWith("#") && depth < 8; depth++) {
            value = textures.get(value.substring(1));
        }
        return value == null || value.startsWith("#") ? null : value;
    }

    private JsonObject read(ResourceLocation file) {
        Optional<Resource> resource = assets.getResource(file);
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The parts a multipart blockstate applies, drawn together, each with the model data it takes from the level. */
    private record Parts(List<BakedModel> parts) implements BakedModel {
        /**
         * Parts keeps BakedModel's default render types; NeoForge's multipart model joins those of
         * its parts.
         */
        private static final ModelProperty<List<ModelData>> PART_DATA = new ModelProperty<>();

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            List<BakedQuad> quads = new ArrayList<>();
            parts.forEach(part -> quads.addAll(part.getQuads(state, side, random)));
            return quads;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
            List<BakedQuad> quads = new ArrayList<>();
            List<ModelData> partData = data.get(PART_DATA);
            for (int i = 0; i < parts.size(); i++) {
                quads.addAll(parts.get(i).getQuads(state, side, random, partData == null ? data : partData.get(i), renderType));
            }
            return quads;
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
            List<ModelData> partData = new ArrayList<>();
            for (BakedModel part : parts) partData.add(part.getModelData(level, pos, state, modelData));
            return modelData.derive().with(PART_DATA, partData).build();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return parts.getFirst().useAmbientOcclusion();
        }

        @Override
        public boolean isGui3d() {
            return parts.getFirst().isGui3d();
        }

        @Override
        public boolean usesBlockLight() {
            return parts.getFirst().usesBlockLight();
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return parts.getFirst().getParticleIcon();
        }

        @Override
        public ItemTransforms getTransforms() {
            return parts.getFirst().getTransforms();
        }

        @Override
        public ItemOverrides getOverrides() {
            return ItemOverrides.EMPTY;
        }
    }

    /** A full block with one texture on its six faces; each face is culled by the neighbour on its side. */
    private record Cube(TextureAtlasSprite sprite) implements BakedModel {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            if (side == null) return List.of();
            int[] data = new int[32];
            float[][] corners = corners(side);
            float[][] uvs = {{sprite.getU0(), sprite.getV0()}, {sprite.getU0(), sprite.getV1()}, {sprite.getU1(), sprite.getV1()}, {sprite.getU1(), sprite.getV0()}};
            int normal = (side.getStepX() * 127 & 255) | (side.getStepY() * 127 & 255) << 8 | (side.getStepZ() * 127 & 255) << 16;
            for (int i = 0; i < 4; i++) {
                data[i * 8] = Float.floatToRawIntBits(corners[i][0]);
                data[i * 8 + 1] = Float.floatToRawIntBits(corners[i][1]);
                data[i * 8 + 2] = Float.floatToRawIntBits(corners[i][2]);
                data[i * 8 + 3] = -1;
                data[i * 8 + 4] = Float.floatToRawIntBits(uvs[i][0]);
                data[i * 8 + 5] = Float.floatToRawIntBits(uvs[i][1]);
                data[i * 8 + 7] = normal;
            }
            return new ArrayList<>(List.of(new BakedQuad(data, -1, side, sprite, true)));
        }

        /** The face's corners, counter-clockwise seen from outside. */
        private static float[][] corners(Direction side) {
            return switch (side) {
                case DOWN -> new float[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};
                case UP -> new float[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
                case NORTH -> new float[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}};
                case SOUTH -> new float[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}};
                case WEST -> new float[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}};
                case EAST -> new float[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}};
            };
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }

        @Override
        public boolean isGui3d() {
            return true;
        }

        @Override
        public boolean usesBlockLight() {
            return true;
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return sprite;
        }

        @Override
        public ItemTransforms getTransforms() {
            // No display transforms here; the game's block models take theirs from the block/block
            // parent.
            return new ItemTransforms();
        }

        @Override
        public ItemOverrides getOverrides() {
            return ItemOverrides.EMPTY;
        }
    }
}
