// Stand-in for Minecraft: net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

public class ServerLevel {
}
