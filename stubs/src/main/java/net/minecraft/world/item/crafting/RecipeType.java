// Stand-in for Minecraft: net.minecraft.world.item.crafting.RecipeType.
package net.minecraft.world.item.crafting;

/** A kind of recipe, known by its id. */
public interface RecipeType<T> {
    /**
     * Not entered in the recipe type registry, unlike Minecraft's.
     */
    RecipeType<?> SMELTING = simple("smelting");

    static <T> RecipeType<T> simple(String id) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id;
            }
        };
    }
}
