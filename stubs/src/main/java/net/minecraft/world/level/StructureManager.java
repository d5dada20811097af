// Stand-in for Minecraft: net.minecraft.world.level.StructureManager.
package net.minecraft.world.level;

/** Access to the structures already started in a level. */
public class StructureManager {
    private final LevelAccessor level;

    /**
     * Takes only the level, unlike Minecraft's, which also takes world options and a structure
     * check.
     */
    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor level() {
        return level;
    }
}
