// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.atlas.SpriteSource.
package net.minecraft.client.renderer.texture.atlas;

public interface SpriteSource {
    public static class Output {
    }
}
