// Stand-in for Minecraft: net.minecraft.network.chat.ComponentSerialization.
package net.minecraft.network.chat;

public class ComponentSerialization {
}
