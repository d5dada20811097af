// Stand-in for Create: com.simibubi.create.content.processing.sequenced.SequencedAssemblyRecipe, an item worked through a sequence of machine steps.
package com.simibubi.create.content.processing.sequenced;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * A sequenced assembly recipe, read from a data pack's {@code recipe} folder (type
 * {@code create:sequenced_assembly}): the ingredient, the transitional item it turns into while worked,
 * the sequence of steps (each a processing recipe type such as {@code create:pressing}), how many times
 * the sequence loops, and the results rolled at the end. The step an item has reached is kept in its
 * custom data ("SequencedAssembly": the recipe's "id" and the "Step").
 */
public class SequencedAssemblyRecipe {
    /**
     * Recipes are read here straight from the data pack JSON and cached per resource manager.
     * Create instead registers a recipe type with the game's recipe manager.
     */
    private static final Map<ResourceManager, List<SequencedAssemblyRecipe>> RECIPES = new WeakHashMap<>();

    private final ResourceLocation id;
    private final Item ingredient;
    private final Item transitionalItem;
    private final List<ResourceLocation> sequence = new ArrayList<>();
    private final int loops;
    private final List<ItemStack> results = new ArrayList<>();
    private final List<Float> chances = new ArrayList<>();

    private SequencedAssemblyRecipe(ResourceLocation id, JsonObject json) {
        this.id = id;
        ingredient = item(json.getAsJsonObject("ingredient"));
        transitionalItem = item(json.getAsJsonObject("transitional_item"));
        for (JsonElement step : json.getAsJsonArray("sequence"))
            sequence.add(ResourceLocation.parse(step.getAsJsonObject().get("type").getAsString()));
        loops = json.has("loops") ? json.get("loops").getAsInt() : 5;
        for (JsonElement result : json.getAsJsonArray("results")) {
            JsonObject r = result.getAsJsonObject();
            results.add(new ItemStack(item(r), r.has("count") ? r.get("count").getAsInt() : 1));
            chances.add(r.has("chance") ? r.get("chance").getAsFloat() : 1f);
        }
    }

    /**
     * Only a plain item id is read. A tag ingredient has neither "id" nor "item", so this throws,
     * and recipes() leaves that recipe out. Create accepts any ingredient, tags included.
     */
    private static Item item(JsonObject json) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse((json.has("id") ? json.get("id") : json.get("item")).getAsString()));
    }

    public ResourceLocation getId() {
        return id;
    }

    /** The recipe whose current step for this item is of the given type, if any. */
    public static Optional<SequencedAssemblyRecipe> getRecipe(Level level, ItemStack item, ResourceLocation stepType) {
        if (level.getServer() == null)
            return Optional.empty();
        for (SequencedAssemblyRecipe recipe : recipes(level.getServer().getResourceManager()))
            if (recipe.appliesTo(item) && recipe.sequence.get(recipe.step(item) % recipe.sequence.size()).equals(stepType))
                return Optional.of(recipe);
        return Optional.empty();
    }

    private static List<SequencedAssemblyRecipe> recipes(ResourceManager manager) {
        return RECIPES.computeIfAbsent(manager, m -> {
            List<SequencedAssemblyRecipe> found = new ArrayList<>();
            for (Map.Entry<ResourceLocation, Resource> file : m.listResources("recipe", id -> id.getPath().endsWith(".json")).entrySet()) {
                try (Reader reader = file.getValue().openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if ("create:sequenced_assembly".equals(json.get("type").getAsString())) {
                        String path = file.getKey().getPath();
                        found.add(new SequencedAssemblyRecipe(ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(),
                            path.substring("recipe/".length(), path.length() - ".json".length())), json));
                    }
                } catch (IOException | RuntimeException e) {
                    // An unreadable recipe is left out, as the recipe manager skips it.
                }
            }
            return found;
        });
    }

    /** The ingredient not yet started, or a transitional item this recipe has started. */
    private boolean appliesTo(ItemStack item) {
        CompoundTag data = progress(item);
        if (data != null)
            return item.is(transitionalItem) && id.toString().equals(data.getString("id"));
        return item.is(ingredient);
    }

    private int step(ItemStack item) {
        CompoundTag data = progress(item);
        return data == null ? 0 : data.getInt("Step");
    }

    private static CompoundTag progress(ItemStack item) {
        CustomData custom = item.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = custom == null ? null : custom.copyTag();
        return tag != null && tag.contains("SequencedAssembly") ? tag.getCompound("SequencedAssembly") : null;
    }

    /** One step done: the transitional item at the next step, or the rolled result after the last. */
    public ItemStack advance(ItemStack input, RandomSource random) {
        int step = step(input) + 1;
        if (step >= sequence.size() * loops)
            return rollResult(random);
        ItemStack advanced = new ItemStack(transitionalItem);
        CompoundTag data = new CompoundTag();
        data.putString("id", id.toString());
        data.putInt("Step", step);
        CompoundTag tag = new CompoundTag();
        tag.put("SequencedAssembly", data);
        advanced.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return advanced;
    }

    /** The first result whose chance comes up, else the first result. */
    public ItemStack rollResult(RandomSource random) {
        // Each result rolls against its own chance, in order. Create instead picks one result by
        // weight from the sum of all chances. For example, with chances 0.5 and 0.5, the first
        // result comes up here about three times in four, while Create gives each half.
        for (int i = 0; i < results.size(); i++)
            if (random.nextFloat() < chances.get(i))
                return results.get(i).copy();
        return results.getFirst().copy();
    }
}
