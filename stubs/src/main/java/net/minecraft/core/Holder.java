// Stand-in for Minecraft: net.minecraft.core.Holder.
package net.minecraft.core;

public interface Holder<T> {
    public static class Reference {
    }
}
