// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.DynamicTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture drawn from an image the client owns; upload has no GPU to send it to. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public void upload() {
        // Only the disposed check remains; Minecraft also binds the texture and sends the pixels
        // to it.
        if (pixels == null) {
            throw new IllegalStateException("Trying to upload disposed texture");
        }
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
