// Stand-in for Minecraft client: net.minecraft.client.renderer.texture.SpriteLoader, which reads sprites for an atlas.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceMetadata;

public class SpriteLoader {
    private SpriteLoader() {
    }

    /**
     * A sprite's image and its .mcmeta; an animated one's frames are squares stacked down the image.
     * An image that cannot be read gives none.
     */
    public static @Nullable SpriteContents loadSprite(ResourceLocation id, Resource resource) {
        ResourceMetadata metadata;
        NativeImage image;
        try {
            metadata = resource.metadata();
            try (InputStream in = resource.open()) {
                image = NativeImage.read(in);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[client] cannot read sprite " + id + ": " + e);
            return null;
        }
        Optional<AnimationMetadataSection> animation = metadata.getSection(AnimationMetadataSection.SERIALIZER);
        // Unlike Minecraft, a declared frame width or height in the animation metadata is ignored,
        // and the image is not checked to hold a whole number of frames.
        int size = Math.min(image.getWidth(), image.getHeight());
        FrameSize frame = animation.isPresent() ? new FrameSize(size, size) : new FrameSize(image.getWidth(), image.getHeight());
        return new SpriteContents(id, frame, image, metadata);
    }
}
