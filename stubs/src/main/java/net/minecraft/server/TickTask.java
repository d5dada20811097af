// Stand-in for Minecraft: net.minecraft.server.TickTask.
package net.minecraft.server;

public class TickTask {
}
