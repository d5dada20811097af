// Stand-in for Minecraft client: net.minecraft.client.Minecraft.
package net.minecraft.client;

public class Minecraft {
}
