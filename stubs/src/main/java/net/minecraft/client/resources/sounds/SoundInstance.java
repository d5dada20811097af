// Stand-in for Minecraft client: net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
}
