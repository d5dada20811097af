// Stand-in for Minecraft client: net.minecraft.client.sounds.SoundManager.
package net.minecraft.client.sounds;

public class SoundManager {
}
