// Stand-in for Minecraft: net.minecraft.server.packs.PackType.
package net.minecraft.server.packs;

public enum PackType {
    ;
}
