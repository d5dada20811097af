// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.atlas.SpriteSource.
package net.minecraft.client.renderer.texture.atlas;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** One entry of an atlas definition: it names the sprites it adds to the atlas. */
public interface SpriteSource {
    void run(ResourceManager resourceManager, Output output);

    SpriteSourceType type();

    /**
     * The game's SpriteSupplier also has a discard method; this one only applies.
     */
    @FunctionalInterface
    interface SpriteSupplier {
        SpriteContents apply(SpriteResourceLoader loader);
    }

    /**
     * The game's Output also adds a Resource directly and has removeAll.
     */
    interface Output {
        void add(ResourceLocation location, SpriteSupplier sprite);
    }
}
