// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.TextureManager.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Set<Tickable> tickableTextures = new LinkedHashSet<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) {
            old.close();
            if (old instanceof Tickable tickable) {
                tickableTextures.remove(tickable);
            }
        }
        if (texture instanceof Tickable tickable) {
            tickableTextures.add(tickable);
        }
    }

    /** Each client tick the changing textures (atlases with animated sprites) step on. */
    public void tick() {
        for (Tickable texture : tickableTextures) {
            texture.tick();
        }
    }

    /** A path not registered yet gets a texture read from that resource, as the real manager does. */
    public AbstractTexture getTexture(ResourceLocation path) {
        return byPath.computeIfAbsent(path, SimpleTexture::new);
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture instanceof Tickable tickable) {
            tickableTextures.remove(tickable);
        }
        if (texture != null) {
            texture.close();
        }
    }
}
