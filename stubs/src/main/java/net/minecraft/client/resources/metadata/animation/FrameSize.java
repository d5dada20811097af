// Stand-in for Minecraft client: net.minecraft.client.resources.metadata.animation.FrameSize.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
