// Stand-in for Minecraft: net.minecraft.world.level.levelgen.RandomState.
package net.minecraft.world.level.levelgen;

/** The seeded noise state of one world's generation. */
public final class RandomState {
    private final long seed;

    /**
     * No noise is built from the seed, unlike Minecraft's RandomState.
     */
    public RandomState(long seed) {
        this.seed = seed;
    }
}
