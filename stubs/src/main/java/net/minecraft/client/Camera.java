// Stand-in for Minecraft client: net.minecraft.client.Camera.
package net.minecraft.client;

public class Camera {
}
