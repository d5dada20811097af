// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

/** The game window's size and GUI scale; there is no native window, so the handle is 0. */
public class Window {
    private final long window;
    private final int width;
    private final int height;
    /**
     * Fixed at 2; Minecraft's window sets it from the GUI scale option.
     */
    private double guiScale = 2;

    public Window(int width, int height) {
        this.window = 0;
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        return window;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
