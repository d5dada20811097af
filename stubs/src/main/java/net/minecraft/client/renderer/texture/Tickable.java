// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.Tickable, a texture that changes each tick.
package net.minecraft.client.renderer.texture;

public interface Tickable {
    void tick();
}
