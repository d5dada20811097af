// Stand-in for Minecraft: net.minecraft.world.level.storage.LevelResource.
package net.minecraft.world.level.storage;

/** A file or folder inside a world's save folder, by relative path. */
public class LevelResource {
    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
