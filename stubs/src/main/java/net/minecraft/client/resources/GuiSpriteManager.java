// Stand-in for Minecraft client: net.minecraft.client.resources.GuiSpriteManager.
package net.minecraft.client.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The atlas of GUI sprites: every image under textures/gui/sprites, named by its path there. */
public class GuiSpriteManager {
    private static final String FOLDER = "textures/gui/sprites";

    private final TextureAtlas atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/gui.png"));

    public TextureAtlas getAtlas() {
        return atlas;
    }

    /** Reads the sprites (with their animations) and stitches them onto the atlas. */
    public void reload(ResourceManager resources) {
        // Lists each .png under the folder directly, where the real manager gathers sprites
        // through the gui atlas definition and also reads their gui scaling metadata.
        List<SpriteContents> sprites = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Resource> file : resources.listResources(FOLDER, id -> id.getPath().endsWith(".png")).entrySet()) {
            String path = file.getKey().getPath();
            ResourceLocation name = file.getKey().withPath(path.substring(FOLDER.length() + 1, path.length() - ".png".length()));
            SpriteContents sprite = SpriteLoader.loadSprite(name, file.getValue());
            if (sprite != null) {
                sprites.add(sprite);
            }
        }
        atlas.upload(sprites);
    }

    public TextureAtlasSprite getSprite(ResourceLocation location) {
        return atlas.getSprite(location);
    }
}
