// Stand-in for Minecraft client: net.minecraft.client.renderer.Rect2i.
package net.minecraft.client.renderer;

public class Rect2i {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Rect2i(int x, int y, int width, int height) {
        // Unlike Minecraft's Rect2i, this one offers no getters for these values.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
