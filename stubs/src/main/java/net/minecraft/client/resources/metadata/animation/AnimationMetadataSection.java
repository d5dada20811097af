// Stand-in for Minecraft client: net.minecraft.client.resources.metadata.animation.AnimationMetadataSection.
package net.minecraft.client.resources.metadata.animation;

import com.google.gson.JsonObject;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/** The "animation" section of a texture's .mcmeta file: ticks per frame and frame blending. */
public class AnimationMetadataSection {
    public static final MetadataSectionSerializer<AnimationMetadataSection> SERIALIZER = new MetadataSectionSerializer<>() {
        @Override
        public String getMetadataSectionName() {
            return "animation";
        }

        @Override
        public AnimationMetadataSection fromJson(JsonObject json) {
            // Only frametime and interpolate are read; the real section also takes the frames list
            // and frame width and height.
            int frameTime = json.has("frametime") ? json.get("frametime").getAsInt() : 1;
            if (frameTime < 1) {
                throw new IllegalArgumentException("Invalid default frame time: " + frameTime);
            }
            return new AnimationMetadataSection(frameTime, json.has("interpolate") && json.get("interpolate").getAsBoolean());
        }
    };

    private final int defaultFrameTime;
    private final boolean interpolatedFrames;

    AnimationMetadataSection(int defaultFrameTime, boolean interpolatedFrames) {
        this.defaultFrameTime = defaultFrameTime;
        this.interpolatedFrames = interpolatedFrames;
    }
}
