// Stand-in for Minecraft client: net.minecraft.client.DeltaTracker.
package net.minecraft.client;

public class DeltaTracker {
}
