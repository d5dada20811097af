// Stand-in for Minecraft: net.minecraft.network.chat.CommonComponents.
package net.minecraft.network.chat;

public class CommonComponents {
}
