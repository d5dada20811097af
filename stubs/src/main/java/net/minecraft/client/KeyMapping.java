// Stand-in for Minecraft client: net.minecraft.client.KeyMapping.
package net.minecraft.client;

public class KeyMapping {
}
