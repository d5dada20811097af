// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.SpriteTicker.
package net.minecraft.client.renderer.texture;

public interface SpriteTicker {
    void tickAndUpload(int x, int y);
}
