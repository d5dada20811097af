// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.SpriteContents.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceMetadata;

/** A sprite's name, frame size and image, before it is placed on an atlas. */
public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    private final boolean animated;

    public SpriteContents(ResourceLocation name, FrameSize frameSize, NativeImage image, ResourceMetadata metadata) {
        this.name = name;
        this.width = frameSize.width();
        this.height = frameSize.height();
        this.originalImage = image;
        this.animated = metadata.getSection(AnimationMetadataSection.SERIALIZER).isPresent();
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Whether the pixel at (x, y) of the given frame (frames are stacked down the image) is fully transparent. */
    public boolean isTransparent(int frame, int x, int y) {
        return (originalImage.getPixelRGBA(x, y + frame * height) >>> 24) == 0;
    }

    /** A ticker steps an animated sprite through its frames; a still sprite has none. */
    public SpriteTicker createTicker() {
        return animated ? new Ticker() : null;
    }

    @Override
    public void close() {
        originalImage.close();
    }

    class Ticker implements SpriteTicker {
        private int frame;

        @Override
        public void tickAndUpload(int x, int y) {
            // Unlike Minecraft, x and y are ignored, nothing is uploaded, and every call moves to
            // the next frame, ignoring frame times and frame order from the metadata.
            int frames = Math.max(1, originalImage.getHeight() / height);
            frame = (frame + 1) % frames;
        }
    }
}
