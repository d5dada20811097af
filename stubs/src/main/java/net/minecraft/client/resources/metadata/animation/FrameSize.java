// Stand-in for Minecraft client: net.minecraft.client.resources.metadata.animation.FrameSize.
package net.minecraft.client.resources.metadata.animation;

public class FrameSize {
}
