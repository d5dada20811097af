// Stand-in for Minecraft: net.minecraft.network.chat.TextColor.
package net.minecraft.network.chat;

public class TextColor {
}
