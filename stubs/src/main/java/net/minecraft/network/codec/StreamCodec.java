// Stand-in for Minecraft: net.minecraft.network.codec.StreamCodec.
package net.minecraft.network.codec;

public interface StreamCodec<T, U> {
}
