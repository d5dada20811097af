// Stand-in for Minecraft client: net.minecraft.client.resources.metadata.animation.AnimationMetadataSection.
package net.minecraft.client.resources.metadata.animation;

public class AnimationMetadataSection {
}
